package galravio.calendar.rest.v2.jira;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Value schema of a Jira field: the value type, the item type for arrays, and the key of the
 * system field or of the custom field type. Properties that do not apply stay null.
 */
@XmlRootElement
public class JiraFieldSchema {
    @XmlElement
    private String type;
    @XmlElement
    private String items;
    @XmlElement
    private String system;
    @XmlElement
    private String custom;

    public String getType() {
        return type;
    }

    public String getItems() {
        return items;
    }

    public String getSystem() {
        return system;
    }

    public String getCustom() {
        return custom;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }
}
