/*
 * REST view of a Jira issue status with its id, its name in the current user's language and a
 * nested JiraStatusCategory. fromStatus fills all three from a Jira Status, delegating the
 * category to JiraStatusCategory.fromStatusCategory.
 */
package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.issue.status.Status;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JiraStatus {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private JiraStatusCategory statusCategory;

    public static JiraStatus fromStatus(Status status) {
        JiraStatus result = new JiraStatus();
        result.setId(status.getId());
        // Uses the translated name rather than the raw one, so the value depends on the locale of
        // the request.
        result.setName(status.getNameTranslation());
        // The category is converted eagerly, so the status's getStatusCategory result is passed
        // straight to fromStatusCategory, which does not check it for null.
        result.setStatusCategory(JiraStatusCategory.fromStatusCategory(status.getStatusCategory()));

        return result;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JiraStatusCategory getStatusCategory() {
        return statusCategory;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatusCategory(JiraStatusCategory statusCategory) {
        this.statusCategory = statusCategory;
    }
}
