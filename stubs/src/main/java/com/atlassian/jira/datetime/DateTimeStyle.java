// Stand-in for Jira's DateTimeStyle enum: the styles the plug-in formats dates with.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    /** The date picker's format, a date without time. */
    DATE_PICKER,
    /** The date-time picker's format, a date with time. */
    DATE_TIME_PICKER,
    /** yyyy-MM-dd. */
    ISO_8601_DATE
}
