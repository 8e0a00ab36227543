/*
 * Describes one issue field for display: a value type, an optional item type, the field's key and
 * name taken from a JiraField, and the value itself as an arbitrary object.
 */
package galravio.calendar.rest.v2;

import galravio.calendar.rest.v2.jira.JiraField;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IssueInfoField {

    @XmlElement private Type type;
    @XmlElement private Type itemType;
    @XmlElement private String key;
    @XmlElement private String name;
    @XmlElement private Object value;

    /**
     * Shortcut for fields without an item type; itemType is left null.
     */
    public IssueInfoField(Type type, JiraField field, Object value) {
        this(type, null, field, value);
    }

    /**
     * Reads key and name from field once, at construction, so field must be non-null or a
     * NullPointerException is thrown. The JiraField itself is not kept.
     */
    public IssueInfoField(Type type, Type itemType, JiraField field, Object value) {
        this.type = type;
        this.itemType = itemType;
        this.key = field.getKey();
        this.name = field.getName();
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Type getItemType() {
        return itemType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setItemType(Type itemType) {
        this.itemType = itemType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * HTML is the only type constant defined.
     */
    public static enum Type {
        HTML
    }
}
