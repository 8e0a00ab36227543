// Stand-in for the app cloud-migration API's MigrationDetailsV1: details of a migration (the plug-in reads none).
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
}
