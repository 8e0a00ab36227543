/*
 * Holds the Jira issue values shown on a calendar event. These are built-in fields such as
 * summary, key, status, priority, assignee, reporter, issue type, parent details and epic link,
 * plus three lists for custom user, multi-text and plain-text field values. Every property is a
 * JAXB element with a plain getter and setter, and no logic runs beyond storing references.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.rest.v2.jira.JiraEpicLink;
import galravio.calendar.rest.v2.jira.JiraIssueType;
import galravio.calendar.rest.v2.jira.JiraPriority;
import galravio.calendar.rest.v2.jira.JiraStatus;
import galravio.calendar.rest.v2.jira.JiraUser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DisplayFieldValues {
    /**
     * Scalar fields have no initializer, so any field the producer did not fill stays null in this
     * object.
     */
    @XmlElement private String summary;
    @XmlElement private String key;
    @XmlElement private JiraStatus status;
    @XmlElement private JiraPriority priority;
    @XmlElement private JiraUser assignee;
    @XmlElement private JiraUser reporter;
    @XmlElement private  JiraIssueType issueType;
    /**
     * The parent is kept as three flat values (key, summary, issue type) rather than a nested
     * object. Each can be set or left null independently of the others.
     */
    @XmlElement private String parentKey;
    @XmlElement private String parentSummary;
    @XmlElement private  JiraIssueType parentIssueType;
    @XmlElement private String description;
    @XmlElement private JiraEpicLink epicLink;
    /**
     * labels and components have no initializer, so they stay null until set, unlike the three
     * custom-value lists below.
     */
    @XmlElement private List<String> labels;
    @XmlElement private List<String> components;
    /**
     * The custom-value lists start as empty ArrayLists, so a consumer can add entries through the
     * getters on a fresh instance without a null check. The getters hand out the live list, so
     * those additions change this object directly.
     */
    @XmlElement private List<UserFieldValue> customUsers = new ArrayList<UserFieldValue>();
    @XmlElement private List<MultiTextFieldValue> multiTextValues = new ArrayList<MultiTextFieldValue>();
    @XmlElement private List<TextFieldValue> textValues = new ArrayList<TextFieldValue>();

    public String getSummary() {
        return summary;
    }

    public String getKey() {
        return key;
    }

    public JiraStatus getStatus() {
        return status;
    }

    public JiraPriority getPriority() {
        return priority;
    }

    public JiraUser getAssignee() {
        return assignee;
    }

    public JiraUser getReporter() {
        return reporter;
    }

    public JiraIssueType getIssueType() {
        return issueType;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getParentSummary() {
        return parentSummary;
    }

    public  JiraIssueType getParentIssueType() {
        return parentIssueType;
    }

    public String getDescription() {
        return description;
    }

    public JiraEpicLink getEpicLink() {
        return epicLink;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getComponents() {
        return components;
    }

    public List<UserFieldValue> getCustomUsers() {
        return customUsers;
    }

    public List<MultiTextFieldValue> getMultiTextValues() {
        return multiTextValues;
    }

    public List<TextFieldValue> getTextValues() {
        return textValues;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStatus(JiraStatus status) {
        this.status = status;
    }

    public void setPriority(JiraPriority priority) {
        this.priority = priority;
    }

    public void setAssignee(JiraUser assignee) {
        this.assignee = assignee;
    }

    public void setReporter(JiraUser reporter) {
        this.reporter = reporter;
    }

    public void setIssueType(JiraIssueType issueType) {
        this.issueType = issueType;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public void setParentSummary(String parentSummary) {
        this.parentSummary = parentSummary;
    }

    public void setParentIssueType(JiraIssueType parentIssueType) {
        this.parentIssueType = parentIssueType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEpicLink(JiraEpicLink epicLink) {
        this.epicLink = epicLink;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    /**
     * Replaces the list reference outright. Passing null removes the empty-list default, and a
     * later add through the getter would then throw NullPointerException.
     */
    public void setCustomUsers(List<UserFieldValue> customUsers) {
        this.customUsers = customUsers;
    }

    public void setMultiTextValues(List<MultiTextFieldValue> multiTextValues) {
        this.multiTextValues = multiTextValues;
    }

    public void setTextValues(List<TextFieldValue> textValues) {
        this.textValues = textValues;
    }
}
