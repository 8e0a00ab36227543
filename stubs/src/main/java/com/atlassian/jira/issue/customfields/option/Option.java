// Stand-in for Jira's custom field Option API: only the members the plug-in calls.
package com.atlassian.jira.issue.customfields.option;

public interface Option {

    String getValue();
}
