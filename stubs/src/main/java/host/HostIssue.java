// Part of the stand-in host: a Jira issue read from the data file. HostIssues changes it in place
// when an update is stored. Date-only values (due date, date custom fields) are midnight in the
// JVM's zone, as Jira keeps them; date-times are instants.
package host;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HostIssue implements MutableIssue {
    Long id;
    String key;
    HostProjects.HostProject project;
    HostConstants.Constant issueType;
    String summary;
    String description;
    HostConstants.HostStatus status;
    HostConstants.Constant priority;
    HostConstants.Constant resolution;
    ApplicationUser assignee;
    ApplicationUser reporter;
    Timestamp created;
    Timestamp updated;
    Timestamp dueDate;
    Timestamp resolutionDate;
    final Set<Label> labels = new LinkedHashSet<>();
    final List<ProjectComponent> components = new ArrayList<>();
    final List<Version> affectedVersions = new ArrayList<>();
    final List<Version> fixVersions = new ArrayList<>();
    HostIssue parent;
    /** Values by custom field id ("customfield_10000"), as getCustomFieldValue gives them. */
    final Map<String, Object> customValues = new LinkedHashMap<>();

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Long getProjectId() {
        return project.getId();
    }

    @Override
    public Project getProjectObject() {
        return project;
    }

    @Override
    public IssueType getIssueType() {
        return issueType;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public ApplicationUser getAssignee() {
        return assignee;
    }

    @Override
    public ApplicationUser getReporter() {
        return reporter;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    @Override
    public Timestamp getDueDate() {
        return dueDate;
    }

    @Override
    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    @Override
    public Set<Label> getLabels() {
        return new LinkedHashSet<>(labels);
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        return new ArrayList<>(components);
    }

    @Override
    public Collection<Version> getAffectedVersions() {
        return new ArrayList<>(affectedVersions);
    }

    @Override
    public Collection<Version> getFixVersions() {
        return new ArrayList<>(fixVersions);
    }

    @Override
    public Issue getParentObject() {
        return parent;
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        // The value comes straight from customValues, looked up by the field's id and returned as
        // stored. Jira's issue asks the field itself to load the value.
        return customField == null ? null : customValues.get(customField.getId());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostIssue && id.equals(((HostIssue) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
