/*
 * Serializable view of one backlog issue: its id, key, summary and Jira assignee, priority, issue
 * type and status. An instance can be built in one step with the seven-argument constructor, or
 * created empty and filled through setters. Every field is a reference type, so anything not
 * supplied stays null.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.rest.v2.jira.JiraIssueType;
import galravio.calendar.rest.v2.jira.JiraPriority;
import galravio.calendar.rest.v2.jira.JiraStatus;
import galravio.calendar.rest.v2.jira.JiraUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BacklogEventDto {
    @XmlElement
    private Long id;
    @XmlElement
    private String key;
    @XmlElement
    private String summary;
    @XmlElement
    private JiraUser assignee;
    @XmlElement
    private JiraPriority priority;
    @XmlElement
    private JiraIssueType issueType;
    @XmlElement
    private JiraStatus status;

    /**
     * Arguments are stored in the order given, with no null checks or copying.
     */
    public BacklogEventDto(Long id, String key, String summary, JiraUser assignee, JiraPriority priority, JiraIssueType issueType, JiraStatus status) {
        this.id = id;
        this.key = key;
        this.summary = summary;
        this.assignee = assignee;
        this.priority = priority;
        this.issueType = issueType;
        this.status = status;
    }

    /**
     * Leaves every field null; the public no-argument constructor lets a JAXB-style mapper
     * instantiate the class before filling it through setters.
     */
    public BacklogEventDto() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAssignee(JiraUser assignee) {
        this.assignee = assignee;
    }

    public void setPriority(JiraPriority priority) {
        this.priority = priority;
    }

    public void setIssueType(JiraIssueType issueType) {
        this.issueType = issueType;
    }

    public void setStatus(JiraStatus status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public JiraUser getAssignee() {
        return assignee;
    }

    public JiraPriority getPriority() {
        return priority;
    }

    public JiraIssueType getIssueType() {
        return issueType;
    }

    public JiraStatus getStatus() {
        return status;
    }
}
