// Stand-in for Jira's ErrorCollection API: only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
    /** Messages not tied to a field. */
    Collection<String> getErrorMessages();

    /** Messages by field name. */
    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
