// Stand-in for Jira's DateTimeCFType: the date-time custom field type.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class DateTimeCFType implements CustomFieldType {

    public static final String KEY = "com.atlassian.jira.plugin.system.customfieldtypes:datetime";

    @Override
    public String getKey() {
        return KEY;
    }
}
