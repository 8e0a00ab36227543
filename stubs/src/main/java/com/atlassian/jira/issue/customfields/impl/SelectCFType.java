// Stand-in for Jira's SelectCFType: the single-select custom field type (its value is an Option).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class SelectCFType implements CustomFieldType {

    public static final String KEY = "com.atlassian.jira.plugin.system.customfieldtypes:select";

    @Override
    public String getKey() {
        return KEY;
    }
}
