/*
 * REST representation of a Jira field, built from Jira's Field model or bound from a payload.
 * fromField copies the id and name and turns Jira's NavigableField, CustomField and
 * SearchableField interfaces into three boolean flags. The schema accessors come from
 * JiraFieldLike and read the schema property, and getClauseName reads the first entry of
 * clauseNames.
 */
package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.SearchableField;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JiraField implements JiraFieldLike {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String key;
    @XmlElement
    private boolean searchable;
    @XmlElement
    private boolean custom;
    @XmlElement
    private boolean navigable;
    @XmlElement
    private JiraFieldSchema schema;
    @XmlElement
    private List<String> clauseNames;

    /**
     * Returns the first clause name, e.g. ["a", "b"] gives "a"; a null or empty list throws
     * UnsupportedOperationException naming the field id instead of returning null.
     */
    public String getClauseName() {
        if (clauseNames == null || clauseNames.size() == 0) {
            throw new UnsupportedOperationException("Field " + id + " has no clause names");
        }

        return clauseNames.get(0);
    }

    /**
     * Returns null for a null field; otherwise only id, name and the flags are set, and key,
     * schema and clauseNames stay null, so getClauseName on this result throws and the
     * JiraFieldLike type methods return null.
     */
    public static JiraField fromField(Field field) {
        if (field == null) {
            return null;
        }

        JiraField result = new JiraField();
        result.setId(field.getId());
        result.setName(field.getName());
        // The three checks are independent, so one field can be navigable, custom and searchable
        // at once; a flag the field's class lacks stays false.
        if (field instanceof NavigableField) {
            result.setNavigable(true);
        }
        if (field instanceof CustomField) {
            result.setCustom(true);
        }
        if (field instanceof SearchableField) {
            result.setSearchable(true);
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isNavigable() {
        return navigable;
    }

    @Override
    public JiraFieldSchema getSchema() {
        return schema;
    }

    public List<String> getClauseNames() {
        return clauseNames;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setNavigable(boolean navigable) {
        this.navigable = navigable;
    }

    public void setSchema(JiraFieldSchema schema) {
        this.schema = schema;
    }

    public void setClauseNames(List<String> clauseNames) {
        this.clauseNames = clauseNames;
    }
}
