// Stand-in for SAL's PluginSettingsFactory API: only the members the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
