// Stand-in for Jira's DoubleConverter API: only the members the plug-in calls.
package com.atlassian.jira.issue.customfields.converters;

public interface DoubleConverter {

    /** The number as display text. */
    String getString(Double value);
}
