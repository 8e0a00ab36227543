/*
 * Snapshot of a Jira user as the value of a user-type field, tagged with that field's label.
 * fromUser copies profile data and resolves an avatar URL through Jira's avatar service.
 * buildBrokenUser makes a placeholder from a bare key.
 */
package galravio.calendar.rest.v2;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserFieldValue {


    @XmlElement private String key;
    @XmlElement private String name;
    @XmlElement private String emailAddress;
    @XmlElement private String displayName;
    @XmlElement private boolean active;
    @XmlElement private String fieldLabel;

    @XmlElement private Map<String, String> avatarUrls;

    /**
     * Returns null for a null user instead of throwing, so callers must handle a null result.
     */
    public static UserFieldValue fromUser(ApplicationUser user, String fieldLabel) {
        if (user == null) {
            return null;
        }
        UserFieldValue result = new UserFieldValue();
        result.key = user.getKey();
        result.name = user.getName();
        result.emailAddress = user.getEmailAddress();
        result.displayName = user.getDisplayName();
        result.active = user.isActive();
        result.fieldLabel = fieldLabel;
        // The avatar URL is resolved for the currently logged-in user viewing this user, at
        // Avatar.Size.LARGE, and stored under the single key 48x48. ImmutableMap makes that map
        // unmodifiable, so callers must replace it through setAvatarUrls rather than edit it.
        result.setAvatarUrls(ImmutableMap.of("48x48", ComponentAccessor.getAvatarService().getAvatarURL(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), user, Avatar.Size.LARGE).toString()));
        return result;
    }

    /**
     * Placeholder used when only a key is known. key, name and displayName all get the key;
     * emailAddress, fieldLabel and avatarUrls stay null, and active is false. Example:
     * buildBrokenUser("u42") displays as u42 with no avatar.
     */
    public static UserFieldValue buildBrokenUser(String key) {
        UserFieldValue result = new UserFieldValue();
        result.setKey(key);
        result.setDisplayName(key);
        result.setName(key);
        return result;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return active;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public Map<String, String> getAvatarUrls() {
        return avatarUrls;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public void setAvatarUrls(Map<String, String> avatarUrls) {
        this.avatarUrls = avatarUrls;
    }
}
