package galravio.calendar.dto.event;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One issue to link to an event, named by its issue key. The key is not checked here; a null key
 * is rejected when the event is validated.
 */
@XmlRootElement
public class EventJiraIssueItemForm {
    @XmlElement
    private String issueKey;

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }
}
