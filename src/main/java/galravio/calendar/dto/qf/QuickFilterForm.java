/*
 * Carries only a quick filter's name, query text and shared groups as a mutable JAXB bean, with no
 * id, flags or owner; fields left unset stay null and the setters apply no checks.
 */
package galravio.calendar.dto.qf;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class QuickFilterForm {
    @XmlElement
    private String name;
    @XmlElement
    private String query;
    @XmlElement
    private List<String> sharedGroups;

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public List<String> getSharedGroups() {
        return sharedGroups;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Keeps the given list reference rather than a copy.
     */
    public void setSharedGroups(List<String> sharedGroups) {
        this.sharedGroups = sharedGroups;
    }
}
