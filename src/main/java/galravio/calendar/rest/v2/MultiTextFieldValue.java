/*
 * Immutable holder for a multi-valued text field: its id, its display label, its list of values,
 * and whether the values render as text or as labels.
 */
package galravio.calendar.rest.v2;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MultiTextFieldValue {

    @XmlElement private final Appearance appearance;
    @XmlElement private final String fieldId;
    @XmlElement private final String label;
    @XmlElement private final List<String> values;

    public MultiTextFieldValue(Appearance appearance, String fieldId, String label, List<String> values) {
        this.appearance = appearance;
        this.fieldId = fieldId;
        this.label = label;
        // The list is stored as given, not copied. The final field fixes only the reference, so
        // the list contents can still change.
        this.values = values;
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getValues() {
        return values;
    }

    public static enum Appearance {
        TEXT,
        LABEL;
    }

}
