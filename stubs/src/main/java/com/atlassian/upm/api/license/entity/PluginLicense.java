// Stand-in for UPM's PluginLicense API: only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
