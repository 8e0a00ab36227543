// Stand-in for Jira's Label: a label on an issue, a plain value.
package com.atlassian.jira.issue.label;

import java.util.Objects;

public class Label {

    private final Long id;
    private final Long issueId;
    private final String label;

    public Label(Long id, Long issueId, String label) {
        this.id = id;
        this.issueId = issueId;
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Label)) {
            return false;
        }
        Label other = (Label) o;
        return Objects.equals(issueId, other.issueId) && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueId, label);
    }

    @Override
    public String toString() {
        return label;
    }
}
