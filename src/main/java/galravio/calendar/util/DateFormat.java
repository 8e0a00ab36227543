/*
 * Names the date string styles that Dates can parse and print.
 */
package galravio.calendar.util;

public enum DateFormat {
    ISO,
    JIRA,
    JIRA_JQL,
    LOCALIZED
}
