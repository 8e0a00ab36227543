package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.issue.priority.Priority;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Issue priority as sent to clients: id, translated name and an icon URL usable outside Jira's pages.
 */
@XmlRootElement
public class JiraPriority {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String iconUrl;

    /**
     * A null priority gives null. The name is the translated one, and a relative icon URL is
     * prefixed with baseUrl so clients outside Jira's pages can load it.
     */
    public static JiraPriority fromPriority(String baseUrl, Priority priority) {
        if (priority == null) {
            return null;
        }

        JiraPriority result = new JiraPriority();
        result.setId(priority.getId());
        result.setName(priority.getNameTranslation());
        result.setIconUrl(absoluteUrl(baseUrl, priority.getIconUrl()));

        return result;
    }

    /**
     * URLs that already name a scheme are kept; a null URL stays null.
     */
    private static String absoluteUrl(String baseUrl, String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://") || baseUrl == null) {
            return url;
        }
        return baseUrl + (url.startsWith("/") ? "" : "/") + url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
