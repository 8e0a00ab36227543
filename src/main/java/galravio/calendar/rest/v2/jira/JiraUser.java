/*
 * REST view of a Jira user holding the key, login name, email, display name, active flag and a map
 * of avatar URLs. fromUser copies these from an ApplicationUser and asks Jira's avatar service for
 * one large avatar URL. buildBrokenUser builds a stand-alone entry from only a key, with no user
 * lookup and no avatars.
 */
package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JiraUser {
    @XmlElement
    private String key;
    @XmlElement
    private String name;
    @XmlElement
    private String emailAddress;
    @XmlElement
    private String displayName;
    @XmlElement
    private boolean active;
    @XmlElement
    private Map<String, String> avatarUrls;

    /**
     * Returns null for a null user; fields are assigned directly and only the avatar map goes
     * through its setter.
     */
    public static JiraUser fromUser(ApplicationUser user) {
        if (user == null) {
            return null;
        }

        JiraUser result = new JiraUser();
        result.key = user.getKey();
        result.name = user.getName();
        result.emailAddress = user.getEmailAddress();
        result.displayName = user.getDisplayName();
        result.active = user.isActive();
        // The map has a single "48x48" entry holding the LARGE avatar URL as resolved for the
        // logged-in user viewing this user; ImmutableMap makes it unmodifiable.
        result.setAvatarUrls(ImmutableMap.of(
                "48x48",
                ComponentAccessor.getAvatarService().getAvatarURL(
                        ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                        user,
                        Avatar.Size.LARGE)
                        .toString()
        ));

        return result;
    }

    /**
     * Puts the same key into key, name and displayName, leaves emailAddress null and active false,
     * and sets an empty, unmodifiable avatar map so callers still get a non-null map.
     */
    public static JiraUser buildBrokenUser(String key) {
        JiraUser result = new JiraUser();
        result.setKey(key);
        result.setDisplayName(key);
        result.setName(key);
        result.setAvatarUrls(ImmutableMap.of());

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

    public void setAvatarUrls(Map<String, String> avatarUrls) {
        this.avatarUrls = avatarUrls;
    }
}
