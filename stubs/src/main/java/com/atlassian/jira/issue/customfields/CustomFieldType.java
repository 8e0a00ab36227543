// Stand-in for Jira's CustomFieldType API: only the members the plug-in calls.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType {

    /** The type's key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:textfield". */
    String getKey();
}
