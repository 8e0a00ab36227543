// Stand-in for SAL's PluginSettings API: only the members the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    /** The stored value, or null. */
    Object get(String key);

    /** Stores the value and returns the previous one, or null. */
    Object put(String key, Object value);

    /** Removes the value and returns it, or null. */
    Object remove(String key);
}
