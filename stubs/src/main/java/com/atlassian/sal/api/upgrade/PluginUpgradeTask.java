// Stand-in for SAL's PluginUpgradeTask: a one-time upgrade step the host runs in build-number order.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    /** Runs the upgrade; returns error messages, or an empty collection on success. */
    Collection<Message> doUpgrade() throws Exception;

    /** Key of the plug-in the task belongs to. */
    String getPluginKey();
}
