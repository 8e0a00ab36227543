// Stand-in for Jira's IssueInputParameters API (new values for an issue update): only the members
// the plug-in calls.
package com.atlassian.jira.issue;

public interface IssueInputParameters {

    /** Sets a custom field's value, as the text its edit form takes. */
    IssueInputParameters addCustomFieldValue(Long customFieldId, String... values);

    /** Sets the due date, as date-picker text. */
    IssueInputParameters setDueDate(String dueDate);

    /** When true, fields that are not on the edit screen may be set too. */
    IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck);

    /** When true, fields (and custom fields) not given here keep their values. */
    void setRetainExistingValuesWhenParameterNotProvided(boolean retainExistingValues,
                                                         boolean onlyValidateCustomFieldValues);
}
