package galravio.calendar.rest.v2;

import com.atlassian.sal.api.message.I18nResolver;

import galravio.calendar.rest.v2.jira.JiraIssueType;
import galravio.calendar.rest.v2.jira.JiraPriority;
import galravio.calendar.rest.v2.jira.JiraStatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Issue details shown in the event popup and written into exported event descriptions: key,
 * summary, link, status, priority, type, the formatted start and end, and the calendar's extra
 * fields as rendered HTML. Every property except the field list may be null.
 */
@XmlRootElement
public class IssueInfo {

    @XmlElement private String key;
    @XmlElement private String summary;
    @XmlElement private String url;
    @XmlElement private String projectKey;
    @XmlElement private JiraStatus status;
    @XmlElement private JiraPriority priority;
    @XmlElement private JiraIssueType issueType;
    /**
     * Already formatted for the user; nothing here parses them.
     */
    @XmlElement private String start;
    @XmlElement private String end;
    @XmlElement private String resolution;
    @XmlElement private String affect;
    @XmlElement private String fixes;
    @XmlElement private String environment;
    @XmlElement private List<String> labels;
    /**
     * Starts empty and grows through addField, in the calendar's display order.
     */
    @XmlElement private List<IssueInfoField> fields = new ArrayList<>();

    /**
     * No-arg constructor for JSON and JAXB binding, which then fill the fields through the
     * setters.
     */
    public IssueInfo() {
    }

    public IssueInfo(String key, String summary) {
        this.key = key;
        this.summary = summary;
    }

    public void addField(IssueInfoField field) {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        fields.add(field);
    }

    /**
     * Plain text for a calendar export description: the key and summary on the first line, then
     * one "label: value" line per property that is set, then the extra fields. Field values are
     * HTML, so tags are stripped and entities decoded; a field whose text is blank is left out and
     * a multi-line value starts on its own line.
     */
    public String toFormatString(I18nResolver i18n) {
        List<String> lines = new ArrayList<>();
        lines.add(StringUtils.defaultString(key) + ": " + StringUtils.defaultString(summary));
        addLine(lines, i18n, "galravio.calendar.issueInfo.status", status != null ? status.getName() : null);
        addLine(lines, i18n, "galravio.calendar.issueInfo.issueType", issueType != null ? issueType.getName() : null);
        addLine(lines, i18n, "galravio.calendar.issueInfo.priority", priority != null ? priority.getName() : null);
        addLine(lines, i18n, "galravio.calendar.issueInfo.start", start);
        addLine(lines, i18n, "galravio.calendar.issueInfo.end", end);
        addLine(lines, i18n, "galravio.calendar.issueInfo.resolution", resolution);
        addLine(lines, i18n, "galravio.calendar.issueInfo.affect", affect);
        addLine(lines, i18n, "galravio.calendar.issueInfo.fixes", fixes);
        addLine(lines, i18n, "galravio.calendar.issueInfo.environment", environment);
        addLine(lines, i18n, "galravio.calendar.issueInfo.labels",
                labels != null && !labels.isEmpty() ? String.join(", ", labels) : null);
        if (fields != null) {
            for (IssueInfoField field : fields) {
                String text = toPlainText(field.getValue());
                if (StringUtils.isBlank(text)) {
                    continue;
                }
                lines.add(field.getName() + ":" + (text.contains("\n") ? "\n" : " ") + text);
            }
        }
        return String.join("\n", lines);
    }

    private static void addLine(List<String> lines, I18nResolver i18n, String labelKey, String value) {
        if (StringUtils.isNotBlank(value)) {
            lines.add(i18n.getText(labelKey) + ": " + value);
        }
    }

    /**
     * Line breaks and block ends become new lines, other tags are removed, and each line is
     * trimmed with empty lines dropped. A null value gives an empty string.
     */
    private static String toPlainText(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString()
                .replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])>", "\n")
                .replaceAll("<[^>]*>", "");
        text = StringEscapeUtils.unescapeHtml(text);
        List<String> result = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim().replaceAll("\\s+", " ");
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return String.join("\n", result);
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public String getProjectKey() {
        return projectKey;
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

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getResolution() {
        return resolution;
    }

    public String getAffect() {
        return affect;
    }

    public String getFixes() {
        return fixes;
    }

    public String getEnvironment() {
        return environment;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<IssueInfoField> getFields() {
        return fields;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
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

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setAffect(String affect) {
        this.affect = affect;
    }

    public void setFixes(String fixes) {
        this.fixes = fixes;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setFields(List<IssueInfoField> fields) {
        this.fields = fields;
    }
}
