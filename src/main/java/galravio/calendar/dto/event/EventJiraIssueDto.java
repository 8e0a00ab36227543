/*
 * Describes one issue linked to an event as a JAXB bean: an id plus, when known, status, priority,
 * issue type, summary and key. The three constructors fill different subsets, so readers must
 * expect null in any field the chosen constructor did not set.
 */
package galravio.calendar.dto.event;

import com.atlassian.jira.issue.Issue;

import galravio.calendar.rest.v2.jira.JiraIssueType;
import galravio.calendar.rest.v2.jira.JiraPriority;
import galravio.calendar.rest.v2.jira.JiraStatus;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EventJiraIssueDto {
    @XmlElement
    private Long id;
    @XmlElement
    private JiraStatus status;
    @XmlElement
    private JiraPriority priority;
    @XmlElement
    private JiraIssueType issueType;
    @XmlElement
    private String summary;
    @XmlElement
    private String key;

    /**
     * Keeps issueId even when issue is null, and the result then carries only the id; with an
     * issue, priority and issue type are built with baseUrl, while status, summary and key come
     * from the issue alone.
     */
    public EventJiraIssueDto(Long issueId, Issue issue, String baseUrl) {
        this.id = issueId;
        if (issue != null) {
            this.status = JiraStatus.fromStatus(issue.getStatus());
            this.priority = JiraPriority.fromPriority(baseUrl, issue.getPriority());
            this.issueType = JiraIssueType.fromIssueType(baseUrl, issue.getIssueType());
            this.summary = issue.getSummary();
            this.key = issue.getKey();
        }
    }

    /**
     * Sets only the id and summary; status, priority, type and key stay null.
     */
    public EventJiraIssueDto(Long id, String summary) {
        this.id = id;
        this.summary = summary;
    }

    public Long getId() {
        return id;
    }

    public JiraStatus getStatus() {
        return status;
    }

    public JiraPriority getPriority() {
        return priority;
    }

    public JiraIssueType getIssueType() {
        return issueType;
    }

    public String getSummary() {
        return summary;
    }

    public String getKey() {
        return key;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStatus(JiraStatus status) {
        this.status = status;
    }

    public void setPriority(JiraPriority priority) {
        this.priority = priority;
    }

    public void setIssueType(JiraIssueType issueType) {
        this.issueType = issueType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Leaves every field null; setters fill the bean afterward.
     */
    public EventJiraIssueDto() {
    }
}
