/*
 * REST view of a saved Jira filter holding its id as a string, its name and its JQL, with
 * fromSearchRequest copying them from a SearchRequest.
 */
package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.issue.search.SearchRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JiraFilter {
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String jql;

    /**
     * The numeric id goes through String.valueOf, e.g. 10200 becomes "10200"; the JQL comes from
     * the query's string form, and a null sr throws NullPointerException on the first call.
     */
    public static JiraFilter fromSearchRequest(SearchRequest sr) {
        JiraFilter result = new JiraFilter();
        result.setId(String.valueOf(sr.getId()));
        result.setJql(sr.getQuery().getQueryString());
        result.setName(sr.getName());
        return result;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJql() {
        return jql;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJql(String jql) {
        this.jql = jql;
    }
}
