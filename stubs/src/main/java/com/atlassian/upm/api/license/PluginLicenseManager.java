// Stand-in for UPM's PluginLicenseManager API: only the members the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The plug-in's licence, or none when it has none. */
    Option<PluginLicense> getLicense();
}
