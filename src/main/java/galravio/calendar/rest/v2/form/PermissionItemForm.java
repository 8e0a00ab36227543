/*
 * Describes one permission entry inside CalendarForm: an optional numeric id, a permission type, a
 * calendar role and the key of the entity it applies to. It is a plain JAXB-bound bean with no
 * logic.
 */
package galravio.calendar.rest.v2.form;

import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PermissionItemForm {
    /**
     * Boxed Integer, so an omitted id stays null instead of becoming 0.
     */
    @XmlElement
    private Integer id;
    @XmlElement
    private PermissionType type;
    @XmlElement
    private CalendarRole role;
    @XmlElement
    private String entityKey;

    public Integer getId() {
        return id;
    }

    public PermissionType getType() {
        return type;
    }

    public CalendarRole getRole() {
        return role;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setType(PermissionType type) {
        this.type = type;
    }

    public void setRole(CalendarRole role) {
        this.role = role;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
