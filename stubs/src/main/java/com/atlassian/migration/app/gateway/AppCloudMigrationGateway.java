// Stand-in for the app cloud-migration API's AppCloudMigrationGateway: only the members the plug-in calls.
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface AppCloudMigrationGateway {
    /** A stream for one upload of app data in the transfer, labelled with the given text. */
    OutputStream createAppData(String transferId, String label);

    /** Cloud ids of the given server ids in the namespace (e.g. "jira:issue"), server id to cloud id. */
    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);
}
