/*
 * One option for a select control: a value, a display label and an optional avatar URL.
 */
package galravio.calendar.rest.v2;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Builder;

@XmlRootElement
@Builder
public class SelectOptionDto {
    @XmlElement private String value;
    @XmlElement private String label;
    @XmlElement private String avatarUrl;

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
