// Stand-in for Jira's DateCFType: the date-picker custom field type (a date without time).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class DateCFType implements CustomFieldType {

    public static final String KEY = "com.atlassian.jira.plugin.system.customfieldtypes:datepicker";

    @Override
    public String getKey() {
        return KEY;
    }
}
