// Stand-in for Jira's Issue API: only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue {

    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    IssueType getIssueType();

    String getSummary();

    String getDescription();

    Status getStatus();

    Priority getPriority();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    /** Null while the issue is unresolved. */
    Timestamp getResolutionDate();

    Set<Label> getLabels();

    Collection<ProjectComponent> getComponents();

    Collection<Version> getAffectedVersions();

    Collection<Version> getFixVersions();

    /** The parent of a sub-task, or null. */
    Issue getParentObject();

    /**
     * The field's value: a Date (Timestamp) for date fields, a String, Double, Option,
     * List of Option, Set of Label, ApplicationUser or List of ApplicationUser, an Issue for an
     * epic link; null when unset.
     */
    Object getCustomFieldValue(CustomField customField);
}
