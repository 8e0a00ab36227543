// Part of the stand-in host: a Jira user from the data file.
package host;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.JsonNode;

/**
 * Each optional field falls back to the user name (key, display name, name@localhost for e-mail);
 * active defaults to true, locale to en-US, time zone to the JVM default, and equality goes by key
 * alone.
 */
public final class HostUser implements ApplicationUser {
    private final String key;
    private final String name;
    private final String displayName;
    private final String email;
    private final boolean active;
    final TimeZone timeZone;
    final Locale locale;

    HostUser(JsonNode node) {
        name = node.get("name").asText();
        key = HostData.text(node, "key", name);
        displayName = HostData.text(node, "displayName", name);
        email = HostData.text(node, "email", name + "@localhost");
        active = node.path("active").asBoolean(true);
        String zone = HostData.text(node, "timeZone", null);
        timeZone = zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
        locale = Locale.forLanguageTag(HostData.text(node, "locale", "en-US").replace('_', '-'));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
