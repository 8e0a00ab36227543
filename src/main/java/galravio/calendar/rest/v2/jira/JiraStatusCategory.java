/*
 * REST view of a Jira status category holding its numeric id, colour name and translated name,
 * filled by fromStatusCategory from Jira's StatusCategory.
 */
package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.issue.status.category.StatusCategory;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JiraStatusCategory {
    /**
     * Primitive long, so a missing id reads as 0 rather than null.
     */
    @XmlElement
    private long id;
    @XmlElement
    private String colorName;
    @XmlElement
    private String name;

    /**
     * A null argument throws NullPointerException at the first getter; the name is the translated
     * one, so it follows the current locale like JiraStatus.
     */
    public static JiraStatusCategory fromStatusCategory(StatusCategory statusCategory) {
        JiraStatusCategory result = new JiraStatusCategory();
        result.setId(statusCategory.getId());
        result.setColorName(statusCategory.getColorName());
        result.setName(statusCategory.getTranslatedName());

        return result;
    }

    public long getId() {
        return id;
    }

    public String getColorName() {
        return colorName;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public void setName(String name) {
        this.name = name;
    }
}
