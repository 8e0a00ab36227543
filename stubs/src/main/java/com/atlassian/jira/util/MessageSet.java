// Stand-in for Jira's MessageSet API: only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    Set<String> getErrorMessages();

    boolean hasAnyErrors();
}
