/*
 * Represents one calendar permission entry that grants a CalendarRole to either a Jira user or a
 * group, built through the two static factories. Both factories set id, type and role. entityKey
 * holds the user key for USER entries and the group name for GROUP entries.
 */
package galravio.calendar.rest.v2;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.jira.JiraUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PermissionDto {
    @XmlElement private int id;
    @XmlElement private PermissionType type;
    @XmlElement private CalendarRole role;
    @XmlElement private String entityKey;

    @XmlElement private JiraUser user;


    /**
     * user must be non-null, since its key is read directly. The JiraUser view is filled only on
     * this path.
     */
    public static PermissionDto buildUserDto(int id, ApplicationUser user, CalendarRole role) {
        PermissionDto result = new PermissionDto();
        result.id = id;
        result.type = PermissionType.USER;
        result.role = role;
        result.entityKey = user.getKey();
        result.setUser(JiraUser.fromUser(user));
        return result;
    }

    /**
     * The group name is stored unchanged as entityKey and user stays null, so consumers should
     * check type before reading user.
     */
    public static PermissionDto buildGroupDto(int id, String group, CalendarRole role) {
        PermissionDto result = new PermissionDto();
        result.id = id;
        result.type = PermissionType.GROUP;
        result.role = role;
        result.entityKey = group;
        return result;
    }

    public int getId() {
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

    public JiraUser getUser() {
        return user;
    }

    public void setId(int id) {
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

    public void setUser(JiraUser user) {
        this.user = user;
    }
}
