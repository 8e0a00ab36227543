// Stand-in for Jira's CustomFieldManager API: only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {

    /** The custom field with this id ("customfield_10000"), or null. */
    CustomField getCustomFieldObject(String id);

    /** The custom fields that apply to the issue. */
    List<CustomField> getCustomFieldObjects(Issue issue);
}
