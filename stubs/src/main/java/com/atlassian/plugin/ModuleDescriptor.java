// Stand-in for atlassian-plugins' ModuleDescriptor API: only the members the plug-in calls.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    /** The module object this descriptor provides. */
    T getModule();
}
