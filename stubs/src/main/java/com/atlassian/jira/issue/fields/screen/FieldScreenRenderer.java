// Stand-in for Jira's FieldScreenRenderer API (an issue's screen): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldScreenRenderer {

    FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(OrderableField orderableField);
}
