/*
 * Immutable triple of field id, display label and single string value for a text field. All three
 * fields are final, so they are set only through the constructor.
 */
package galravio.calendar.rest.v2;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TextFieldValue {

    @XmlElement private final String fieldId;
    @XmlElement private final String label;
    @XmlElement private final String value;

    public String getFieldId() {
        return fieldId;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public TextFieldValue(String fieldId, String label, String value) {
        this.fieldId = fieldId;
        this.label = label;
        this.value = value;
    }
}
