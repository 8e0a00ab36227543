/*
 * Reports a URL, two flags (active and fields overridden) and a set of event field names; all are
 * fixed by the constructor, which checks nothing.
 */
package galravio.calendar.dto.secret;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExportSecretInfo {

    @XmlElement
    private final String url;
    @XmlElement
    private final boolean isActive;
    @XmlElement
    private final boolean fieldsOverridden;
    /**
     * Only the reference is final: the set is stored and returned as given, so anyone holding that
     * set can still change its contents.
     */
    @XmlElement
    private final Set<String> eventFields;

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isFieldsOverridden() {
        return fieldsOverridden;
    }

    public Set<String> getEventFields() {
        return eventFields;
    }

    public ExportSecretInfo(String url, boolean isActive, boolean fieldsOverridden, Set<String> eventFields) {
        this.url = url;
        this.isActive = isActive;
        this.fieldsOverridden = fieldsOverridden;
        this.eventFields = eventFields;
    }
}
