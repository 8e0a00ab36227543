// Part of the stand-in host: Jira's issues, read from the data file and kept in memory, served as
// IssueService. A user sees an issue when they may browse its project, and may edit it when the
// project grants them EDIT_ISSUES. An update sets the due date and custom field values from the
// input parameters' text (date-picker text for dates, date-time-picker text in the editing
// user's zone for date-times), changes the stored issue and its updated time; fields not given
// keep their values.
package host;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;

public final class HostIssues implements IssueService {
    static final ProjectPermissionKey EDIT_ISSUES = new ProjectPermissionKey("EDIT_ISSUES");

    /** The new values of an update, as text, by field id ("duedate", "customfield_10000"). */
    static final class InputParameters implements IssueInputParameters {
        final Map<String, String[]> values = new LinkedHashMap<>();
        boolean skipScreenCheck;

        @Override
        public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) {
            this.values.put("customfield_" + customFieldId, values);
            return this;
        }

        @Override
        public IssueInputParameters setDueDate(String dueDate) {
            values.put("duedate", new String[]{dueDate});
            return this;
        }

        @Override
        public IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck) {
            this.skipScreenCheck = skipScreenCheck;
            return this;
        }

        /** Fields not given always keep their values here. */
        @Override
        public void setRetainExistingValuesWhenParameterNotProvided(boolean retainExistingValues,
                                                                    boolean onlyValidateCustomFieldValues) {
        }
    }

    private final HostUsers users;
    private final HostProjects projects;
    private final HostFields fields;
    private final Map<Long, HostIssue> byId = new LinkedHashMap<>();

    HostIssues(HostData data, HostUsers users, HostProjects projects, HostConstants constants, HostFields fields) {
        this.users = users;
        this.projects = projects;
        this.fields = fields;
        Map<String, HostIssue> byKey = new LinkedHashMap<>();
        for (JsonNode node : data.list("issues")) {
            HostIssue issue = new HostIssue();
            issue.id = node.get("id").asLong();
            issue.key = node.get("key").asText();
            issue.project = projects.find(issue.key.substring(0, issue.key.lastIndexOf('-')));
            issue.issueType = HostConstants.find(constants.issueTypes, HostData.text(node, "type", "Task"));
            issue.summary = HostData.text(node, "summary", issue.key);
            issue.description = HostData.text(node, "description", null);
            issue.status = constants.status(HostData.text(node, "status", "To Do"));
            issue.priority = HostConstants.find(constants.priorities, HostData.text(node, "priority", "Medium"));
            String resolution = HostData.text(node, "resolution", null);
            issue.resolution = resolution == null ? null : HostConstants.find(constants.resolutions, resolution);
            issue.assignee = users.getUserByName(HostData.text(node, "assignee", null));
            issue.reporter = users.getUserByName(HostData.text(node, "reporter", null));
            issue.created = instant(HostData.text(node, "created", null));
            issue.updated = instant(HostData.text(node, "updated", null));
            issue.dueDate = timestamp(HostProjects.day(HostData.text(node, "due", null)));
            issue.resolutionDate = instant(HostData.text(node, "resolutionDate", null));
            HostData.texts(node, "labels").forEach(label -> issue.labels.add(new Label(null, issue.id, label)));
            HostData.texts(node, "components").forEach(name -> issue.components.add(
                    issue.project.components().stream().filter(it -> it.name().equals(name)).findFirst().orElseThrow()));
            HostData.texts(node, "affectedVersions").forEach(name -> issue.affectedVersions.add(version(issue, name)));
            HostData.texts(node, "fixVersions").forEach(name -> issue.fixVersions.add(version(issue, name)));
            byId.put(issue.id, issue);
            byKey.put(issue.key, issue);
        }
        // Parents and issue-valued custom fields (the epic link) name issues by key.
        for (JsonNode node : data.list("issues")) {
            HostIssue issue = byKey.get(node.get("key").asText());
            issue.parent = byKey.get(HostData.text(node, "parent", ""));
            node.path("customFields").getFields().forEachRemaining(entry -> {
                HostFields.HostCustomField field = (HostFields.HostCustomField) fields.getCustomFieldObject(entry.getKey());
                if (field == null) {
                    throw new IllegalArgumentException("Issue " + issue.key + ": no custom field " + entry.getKey());
                }
                issue.customValues.put(field.id, customValue(field, entry.getValue(), issue, byKey));
            });
        }
    }

    private static Timestamp instant(String text) {
        return text == null ? null : Timestamp.from(Instant.parse(text));
    }

    private static Timestamp timestamp(java.util.Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    private static HostProjects.HostVersion version(HostIssue issue, String name) {
        return issue.project.versions().stream().filter(it -> it.name().equals(name)).findFirst().orElseThrow();
    }

    /** A data file value as getCustomFieldValue gives it. */
    private Object customValue(HostFields.HostCustomField field, JsonNode node, HostIssue issue, Map<String, HostIssue> byKey) {
        List<Object> items = new ArrayList<>();
        for (JsonNode item : node.isArray() ? node : List.of(node)) {
            String text = item.asText();
            switch (field.kind) {
                case DATE: items.add(timestamp(HostProjects.day(text))); break;
                case DATETIME: items.add(instant(text)); break;
                case NUMBER: items.add(item.asDouble()); break;
                case USER: items.add(users.getUserByName(text)); break;
                case OPTION: items.add(new HostFields.HostOption(text)); break;
                case LABEL: items.add(new Label(null, issue.id, text)); break;
                case ISSUE: items.add(byKey.get(text)); break;
                default: items.add(text);
            }
        }
        if (field.kind == HostFields.Kind.LABEL) {
            return new LinkedHashSet<>(items);
        }
        return field.multi ? items : items.get(0);
    }

    /** Every issue, in the data file's order. */
    Collection<HostIssue> all() {
        return byId.values();
    }

    boolean canSee(Issue issue, ApplicationUser user) {
        return issue != null && projects.canBrowse(issue.getProjectObject(), user);
    }

    private IssueResult result(HostIssue issue, ApplicationUser user) {
        if (issue == null || !canSee(issue, user)) {
            SimpleErrorCollection errors = new SimpleErrorCollection();
            errors.addErrorMessage(issue == null ? "The issue no longer exists." : "You do not have the permission to see the specified issue.");
            return new IssueResult(null, errors);
        }
        return new IssueResult(issue, null);
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return result(issueId == null ? null : byId.get(issueId), user);
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        HostIssue issue = byId.values().stream().filter(it -> it.key.equalsIgnoreCase(String.valueOf(issueKey)))
                .findFirst().orElse(null);
        return result(issue, user);
    }

    @Override
    public boolean isEditable(Issue issue, ApplicationUser user) {
        // Only the project's EDIT_ISSUES permission decides here. Jira's isEditable also refuses
        // an issue whose workflow step marks it as not editable.
        return issue != null && projects.hasPermission(EDIT_ISSUES, issue.getProjectObject(), user, false);
    }

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new InputParameters();
    }

    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters) {
        IssueResult found = getIssue(user, issueId);
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (!found.isValid()) {
            found.getErrorCollection().getErrorMessages().forEach(errors::addErrorMessage);
            return new UpdateValidationResult(null, issueInputParameters, errors);
        }
        MutableIssue issue = found.getIssue();
        if (!isEditable(issue, user)) {
            errors.addErrorMessage("You do not have permission to edit issues in this project.");
        }
        InputParameters input = (InputParameters) issueInputParameters;
        for (Map.Entry<String, String[]> entry : input.values.entrySet()) {
            HostFields.HostField field = fields.fields.get(entry.getKey());
            if (field == null) {
                errors.addError(entry.getKey(), "Field '" + entry.getKey() + "' does not exist.");
            } else if (!input.skipScreenCheck && !field.onEditScreen()) {
                errors.addError(field.id, "Field '" + field.name + "' cannot be set. It is not on the appropriate screen, or unknown.");
            } else {
                try {
                    parse(field, entry.getValue(), user);
                } catch (IllegalArgumentException e) {
                    errors.addError(field.id, e.getMessage());
                }
            }
        }
        return new UpdateValidationResult(issue, issueInputParameters, errors);
    }

    /** The stored form of the text values for the field; IllegalArgumentException when they don't fit it. */
    private Object parse(HostFields.HostField field, String[] texts, ApplicationUser user) {
        List<String> given = texts == null ? List.of()
                : Arrays.stream(texts).filter(it -> it != null && !it.isBlank()).collect(Collectors.toList());
        if (given.isEmpty()) {
            return null;
        }
        Locale locale = users.getLocaleFor(user);
        String text = given.get(0);
        switch (field.kind) {
            case DATE: {
                LocalDate date = HostDateTimeFormatter.parseDate(text, locale);
                if (date == null) {
                    throw new IllegalArgumentException("Invalid date format. Please enter the date in the format \"d/MMM/yy\".");
                }
                return Timestamp.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            case DATETIME: {
                LocalDateTime dateTime = HostDateTimeFormatter.parseDateTime(text, locale);
                if (dateTime == null) {
                    throw new IllegalArgumentException("Invalid date format. Please enter the date in the format \"d/MMM/yy h:mm a\".");
                }
                return Timestamp.from(dateTime.atZone(users.getTimeZoneforUser(user).toZoneId()).toInstant());
            }
            case NUMBER:
                try {
                    return Double.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("'" + text + "' is an invalid number");
                }
            case TEXT:
                return text;
            case LABEL:
                Set<Label> labels = new LinkedHashSet<>();
                // Labels are only trimmed here. Jira also rejects a label that holds a space.
                given.forEach(it -> labels.add(new Label(null, null, it.trim())));
                return labels;
            // User, option and issue-valued fields fail here, and so does any other kind not
            // handled above. Jira's input parameters accept values for user and select fields.
            default:
                throw new IllegalArgumentException("Field '" + field.name + "' cannot be set here.");
        }
    }

    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        if (updateValidationResult == null || !updateValidationResult.isValid()) {
            SimpleErrorCollection errors = new SimpleErrorCollection();
            errors.addErrorMessage("The update was not validated.");
            return new IssueResult(null, errors);
        }
        HostIssue issue = (HostIssue) updateValidationResult.getIssue();
        InputParameters input = (InputParameters) updateValidationResult.getIssueInputParameters();
        // The stored issue is changed in place with no change history and no issue event, unlike
        // Jira's update, which records and fires both.
        synchronized (this) {
            for (Map.Entry<String, String[]> entry : input.values.entrySet()) {
                HostFields.HostField field = fields.fields.get(entry.getKey());
                Object value = parse(field, entry.getValue(), user);
                if (field.id.equals("duedate")) {
                    issue.dueDate = (Timestamp) value;
                } else if (value instanceof Set<?> labels) {
                    Set<Label> stored = new LinkedHashSet<>();
                    labels.forEach(it -> stored.add(new Label(null, issue.id, ((Label) it).getLabel())));
                    issue.customValues.put(field.id, stored);
                } else if (value == null) {
                    issue.customValues.remove(field.id);
                } else {
                    issue.customValues.put(field.id, value);
                }
            }
            if (!input.values.isEmpty()) {
                issue.updated = new Timestamp(System.currentTimeMillis());
            }
        }
        return new IssueResult(issue, null);
    }
}
