package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.project.Project;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Project a PROJECT calendar shows: id, key and name.
 */
@XmlRootElement
public class JiraProject {
    @XmlElement
    private String id;
    @XmlElement
    private String key;
    @XmlElement
    private String name;

    /**
     * There is no null check, so a null project throws NullPointerException.
     */
    public static JiraProject fromProject(Project project) {
        JiraProject result = new JiraProject();
        // The numeric id is sent as a string, like the project id CalendarForm sends back.
        result.setId(String.valueOf(project.getId()));
        result.setKey(project.getKey());
        result.setName(project.getName());
        return result;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }
}
