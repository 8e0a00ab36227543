// Stand-in for Jira's IssueService API: only the members the plug-in calls.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService {

    /** The issue as the user may see it; an invalid result with a null issue otherwise. */
    IssueResult getIssue(ApplicationUser user, Long issueId);

    IssueResult getIssue(ApplicationUser user, String issueKey);

    boolean isEditable(Issue issue, ApplicationUser user);

    IssueInputParameters newIssueInputParameters();

    /** Checks the new values against the issue; update() then stores them. */
    UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId,
                                          IssueInputParameters issueInputParameters);

    IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult);

    /** An issue, or the errors that kept the call from getting one. */
    class IssueResult {

        private final MutableIssue issue;
        private final ErrorCollection errorCollection;

        /** errorCollection may be null when there are no errors. */
        public IssueResult(MutableIssue issue, ErrorCollection errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return errorCollection == null || !errorCollection.hasAnyErrors();
        }
    }

    /** The outcome of validateUpdate: the issue, the values to write and any errors. */
    class UpdateValidationResult {

        private final MutableIssue issue;
        private final IssueInputParameters issueInputParameters;
        private final ErrorCollection errorCollection;

        /** errorCollection may be null when there are no errors. */
        public UpdateValidationResult(MutableIssue issue, IssueInputParameters issueInputParameters,
                                      ErrorCollection errorCollection) {
            this.issue = issue;
            this.issueInputParameters = issueInputParameters;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public IssueInputParameters getIssueInputParameters() {
            return issueInputParameters;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return errorCollection == null || !errorCollection.hasAnyErrors();
        }
    }
}
