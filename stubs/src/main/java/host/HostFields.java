// Part of the stand-in host: Jira's system fields and the data file's custom fields, served as
// FieldManager, CustomFieldManager, FieldLayoutManager, FieldScreenRendererFactory and
// DoubleConverter. Every field is shown in issue lists (its column view is the issue's value as
// plain HTML text) and every field is on every edit screen except custom fields marked
// "onEditScreen": false. A custom field is searchable unless marked "searchable": false.
// Each field also knows its JQL clause names and the values an issue holds in it, which the
// search compares.
package host;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.SearchableField;
import com.atlassian.jira.issue.fields.UserField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;

public final class HostFields implements FieldManager, CustomFieldManager, FieldLayoutManager, FieldScreenRendererFactory,
        DoubleConverter {
    /** What a field holds, which decides how the search compares it. */
    enum Kind { DATE, DATETIME, TEXT, NUMBER, USER, OPTION, LABEL, VERSION, COMPONENT, PROJECT, ISSUETYPE, PRIORITY,
        STATUS, STATUS_CATEGORY, RESOLUTION, ISSUE }

    /** A field (or a JQL-only clause such as parent) with what the search needs of it. */
    abstract class HostField implements NavigableField, OrderableField, SearchableField {
        final String id;
        final String name;
        final Kind kind;
        final List<String> clauseNames = new ArrayList<>();

        HostField(String id, String name, Kind kind) {
            this.id = id;
            this.name = name;
            this.kind = kind;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The issue's values in this field; empty when it has none. */
        abstract List<Object> values(HostIssue issue);

        boolean onEditScreen() {
            return true;
        }

        boolean searchable() {
            return true;
        }

        @Override
        public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue) {
            return values((HostIssue) issue).stream().map(value -> escape(display(value, kind)))
                    .collect(Collectors.joining(", "));
        }

        @Override
        public String toString() {
            return id;
        }
    }

    final class SystemField extends HostField {
        private final Function<HostIssue, Object> value;

        SystemField(String id, String name, Kind kind, Function<HostIssue, Object> value, String... clauseNames) {
            super(id, name, kind);
            this.value = value;
            this.clauseNames.add(id.toLowerCase(Locale.ROOT));
            for (String clauseName : clauseNames) {
                this.clauseNames.add(clauseName.toLowerCase(Locale.ROOT));
            }
        }

        @Override
        List<Object> values(HostIssue issue) {
            return listOf(value.apply(issue));
        }
    }

    static class HostFieldType implements CustomFieldType {
        private final String key;

        HostFieldType(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    static final class HostUserFieldType extends HostFieldType implements UserField {
        HostUserFieldType(String key) {
            super(key);
        }
    }

    record HostOption(String value) implements Option {
        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    final class HostCustomField extends HostField implements CustomField {
        final long idAsLong;
        final CustomFieldType type;
        final boolean multi;
        final boolean searchable;
        final boolean onEditScreen;
        final List<String> options;

        HostCustomField(JsonNode node) {
            super("customfield_" + node.get("id").asLong(), node.get("name").asText(), kindOf(node.get("type").asText()));
            idAsLong = node.get("id").asLong();
            String typeName = node.get("type").asText();
            String key = typeName.contains(":") ? typeName : "com.atlassian.jira.plugin.system.customfieldtypes:" + typeName;
            type = typeName.equals("datepicker") ? new DateCFType() : typeName.equals("datetime") ? new DateTimeCFType()
                    : typeName.equals("select") ? new SelectCFType()
                    : kind == Kind.USER ? new HostUserFieldType(key) : new HostFieldType(key);
            multi = typeName.startsWith("multi") || kind == Kind.LABEL;
            searchable = node.path("searchable").asBoolean(true);
            onEditScreen = node.path("onEditScreen").asBoolean(true);
            options = HostData.texts(node, "options");
            clauseNames.add(id);
            clauseNames.add("cf[" + idAsLong + "]");
            clauseNames.add(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public Long getIdAsLong() {
            return idAsLong;
        }

        @Override
        public String getFieldName() {
            return name;
        }

        @Override
        public CustomFieldType getCustomFieldType() {
            return type;
        }

        @Override
        public CustomFieldSearcher getCustomFieldSearcher() {
            return searchable ? new CustomFieldSearcher() { } : null;
        }

        @Override
        List<Object> values(HostIssue issue) {
            Object value = issue.customValues.get(id);
            if (value instanceof Collection<?> collection) {
                return collection.stream().map(it -> it instanceof Label label ? label.getLabel() : it)
                        .collect(Collectors.toList());
            }
            return listOf(value);
        }

        @Override
        boolean onEditScreen() {
            return onEditScreen;
        }

        @Override
        boolean searchable() {
            return searchable;
        }
    }

    private static Kind kindOf(String type) {
        switch (type.substring(type.indexOf(':') + 1)) {
            case "datepicker": return Kind.DATE;
            case "datetime": return Kind.DATETIME;
            case "select": case "radiobuttons": case "multiselect": case "multicheckboxes": return Kind.OPTION;
            case "userpicker": case "multiuserpicker": return Kind.USER;
            case "labels": return Kind.LABEL;
            case "float": return Kind.NUMBER;
            case "gh-epic-link": return Kind.ISSUE;
            default: return Kind.TEXT;
        }
    }

    private final HostUsers users;
    /** System fields and custom fields by id. */
    final Map<String, HostField> fields = new LinkedHashMap<>();
    /** Everything JQL can name: the fields plus the clauses that are no field (parent, statusCategory). */
    final List<HostField> clauses = new ArrayList<>();

    HostFields(HostData data, HostUsers users) {
        this.users = users;
        add(new SystemField("issuekey", "Key", Kind.ISSUE, issue -> issue, "key", "id", "issue"));
        add(new SystemField("summary", "Summary", Kind.TEXT, issue -> issue.summary));
        add(new SystemField("description", "Description", Kind.TEXT, issue -> issue.description));
        add(new SystemField("project", "Project", Kind.PROJECT, issue -> issue.project));
        add(new SystemField("issuetype", "Issue Type", Kind.ISSUETYPE, issue -> issue.issueType, "type"));
        add(new SystemField("status", "Status", Kind.STATUS, issue -> issue.status));
        add(new SystemField("priority", "Priority", Kind.PRIORITY, issue -> issue.priority));
        add(new SystemField("resolution", "Resolution", Kind.RESOLUTION, issue -> issue.resolution));
        add(new SystemField("assignee", "Assignee", Kind.USER, issue -> issue.assignee));
        add(new SystemField("reporter", "Reporter", Kind.USER, issue -> issue.reporter));
        add(new SystemField("created", "Created", Kind.DATETIME, issue -> issue.created, "createdDate"));
        add(new SystemField("updated", "Updated", Kind.DATETIME, issue -> issue.updated, "updatedDate"));
        add(new SystemField("duedate", "Due Date", Kind.DATE, issue -> issue.dueDate, "due"));
        add(new SystemField("resolutiondate", "Resolved", Kind.DATETIME, issue -> issue.resolutionDate, "resolved"));
        add(new SystemField("labels", "Labels", Kind.LABEL,
                issue -> issue.labels.stream().map(Label::getLabel).collect(Collectors.toList())));
        add(new SystemField("components", "Component/s", Kind.COMPONENT, issue -> issue.components, "component"));
        add(new SystemField("versions", "Affects Version/s", Kind.VERSION, issue -> issue.affectedVersions, "affectedVersion"));
        add(new SystemField("fixVersions", "Fix Version/s", Kind.VERSION, issue -> issue.fixVersions, "fixVersion"));
        data.list("customFields").forEach(node -> add(new HostCustomField(node)));
        clauses.add(new SystemField("parent", "Parent", Kind.ISSUE, issue -> issue.parent));
        clauses.add(new SystemField("statusCategory", "Status Category", Kind.STATUS_CATEGORY,
                issue -> issue.status == null ? null : issue.status.getStatusCategory()));
    }

    private void add(HostField field) {
        fields.put(field.id, field);
        clauses.add(field);
    }

    private static List<Object> listOf(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            result.addAll(collection);
        } else if (value != null) {
            result.add(value);
        }
        return result;
    }

    /** The field or clause JQL names so (case-insensitive; cf[10000], customfield_10000 or the name), or null. */
    HostField clause(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return clauses.stream().filter(it -> it.clauseNames.contains(lower)).findFirst().orElse(null);
    }

    List<HostCustomField> customFields() {
        return fields.values().stream().filter(HostCustomField.class::isInstance).map(HostCustomField.class::cast)
                .collect(Collectors.toList());
    }

    /** A value as text: users by display name, constants and versions by name, dates as the field shows them. */
    String display(Object value, Kind kind) {
        if (value instanceof Date date) {
            if (kind == Kind.DATE) {
                return HostDateTimeFormatter.pattern(DateTimeStyle.DATE_PICKER, users.getLocale())
                        .format(date.toInstant().atZone(ZoneId.systemDefault()));
            }
            return new HostDateTimeFormatter(users).format(date);
        }
        if (value instanceof ApplicationUser user) {
            return user.getDisplayName();
        }
        if (value instanceof HostIssue issue) {
            return issue.getKey();
        }
        if (value instanceof HostProjects.HostProject project) {
            return project.name();
        }
        if (value instanceof Version version) {
            return version.getName();
        }
        if (value instanceof ProjectComponent component) {
            return component.getName();
        }
        if (value instanceof HostConstants.Category category) {
            return category.getTranslatedName();
        }
        if (value instanceof Double number) {
            return getString(number);
        }
        return String.valueOf(value);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public Field getField(String id) {
        return id == null ? null : fields.get(id);
    }

    @Override
    public OrderableField getOrderableField(String id) {
        HostField field = id == null ? null : fields.get(id);
        boolean systemOnly = field != null && List.of("issuekey", "status", "resolution", "created", "updated", "resolutiondate")
                .contains(field.id);
        return systemOnly ? null : field;
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        return id != null && fields.get(id) instanceof HostCustomField field ? field : null;
    }

    @Override
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        // Gives every custom field whatever the issue, whereas Jira returns only the fields whose
        // context covers the issue's project and issue type.
        return new ArrayList<>(customFields());
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        // One layout serves every issue, because the issue is ignored, whereas Jira picks the
        // field configuration by the issue's project and type.
        return fieldId -> fields.containsKey(fieldId) ? new FieldLayoutItem() { } : null;
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation) {
        // The issue operation is ignored, so create, edit and view see the same screen, whereas
        // Jira chooses the screen for each operation through the issue type's screen scheme.
        return field -> shownIssue -> field instanceof HostField hostField && hostField.onEditScreen();
    }

    @Override
    public String getString(Double value) {
        return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
