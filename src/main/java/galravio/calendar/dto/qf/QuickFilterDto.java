/*
 * Holds one quick filter as a mutable JAXB bean: its id, name and query text, a set of flags, the
 * groups it is shared with, a validity result with its message, an owner and a user count. Each
 * field carries @XmlElement, and each setter stores its argument without checks, so the bean holds
 * whatever the caller put in. Every field is a wrapper type or a reference, so any of them can be
 * null when unset.
 */
package galravio.calendar.dto.qf;

import galravio.calendar.rest.v2.jira.JiraUser;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QuickFilterDto {
    @XmlElement
    private Integer id;
    @XmlElement
    private String name;
    @XmlElement
    private String query;
    /**
     * The Boolean flags have three states: null means not set and is different from false, so
     * unboxing one into a boolean throws a NullPointerException when it is null.
     */
    @XmlElement
    private Boolean active;
    @XmlElement
    private Boolean editable;
    @XmlElement
    private Boolean favorite;
    @XmlElement
    private Boolean shared;
    @XmlElement
    private Boolean own;
    @XmlElement
    private List<String> sharedGroups;
    @XmlElement
    private Boolean valid;
    @XmlElement
    private String invalidMessage;
    @XmlElement
    private JiraUser owner;
    @XmlElement
    private Long userCount;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getEditable() {
        return editable;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public Boolean getShared() {
        return shared;
    }

    public Boolean getOwn() {
        return own;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this DTO.
     */
    public List<String> getSharedGroups() {
        return sharedGroups;
    }

    public Boolean getValid() {
        return valid;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public JiraUser getOwner() {
        return owner;
    }

    public Long getUserCount() {
        return userCount;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public void setOwn(Boolean own) {
        this.own = own;
    }

    public void setSharedGroups(List<String> sharedGroups) {
        this.sharedGroups = sharedGroups;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public void setOwner(JiraUser owner) {
        this.owner = owner;
    }

    public void setUserCount(Long userCount) {
        this.userCount = userCount;
    }
}
