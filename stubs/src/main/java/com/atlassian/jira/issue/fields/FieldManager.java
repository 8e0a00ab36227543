// Stand-in for Jira's FieldManager API: only the members the plug-in calls.
package com.atlassian.jira.issue.fields;

public interface FieldManager {

    /** The system or custom field with this id, or null. */
    Field getField(String id);

    /** The field with this id if it can be placed on a screen, or null. */
    OrderableField getOrderableField(String id);
}
