// Stand-in for atlassian-plugins' PluginAccessor API: only the members the plug-in calls.
package com.atlassian.plugin;

public interface PluginAccessor {
    /** The installed plug-in with that key, or null. */
    Plugin getPlugin(String key);
}
