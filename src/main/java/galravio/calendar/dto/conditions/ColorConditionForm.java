package galravio.calendar.dto.conditions;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Submitted fields of a user's color condition: its name, the issue field it tests, the operator,
 * the compared value and the color to apply. Nothing is checked here; ColorConditionService
 * validates the values. Unknown JSON properties, such as those of a ColorConditionDto sent back,
 * are dropped.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColorConditionForm {
    @XmlElement
    private String name;
    @XmlElement
    private String field;
    @XmlElement
    private String operator;
    @XmlElement
    private String value;
    @XmlElement
    private String color;

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
