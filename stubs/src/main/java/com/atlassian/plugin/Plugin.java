// Stand-in for atlassian-plugins' Plugin API: only the members the plug-in calls.
package com.atlassian.plugin;

import java.util.List;

public interface Plugin {
    String getKey();

    /** Descriptors of this plug-in whose module is of the given class. */
    <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(Class<M> moduleClass);
}
