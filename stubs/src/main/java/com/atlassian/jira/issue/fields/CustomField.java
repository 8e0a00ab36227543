// Stand-in for Jira's CustomField API: only the members the plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;

/** A custom field: shown in issue lists and placed on screens like the system fields. */
public interface CustomField extends NavigableField, OrderableField {

    /** The numeric part of the id: 10000 for "customfield_10000". */
    Long getIdAsLong();

    /** The field's name (same as getName). */
    String getFieldName();

    CustomFieldType getCustomFieldType();

    /** Null when the field cannot be searched. */
    CustomFieldSearcher getCustomFieldSearcher();
}
