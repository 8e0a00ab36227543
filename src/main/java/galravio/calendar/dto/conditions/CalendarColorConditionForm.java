package galravio.calendar.dto.conditions;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One color condition of a calendar as submitted in CalendarForm: the condition fields plus the
 * id of the stored condition. A null id marks a new condition. Clients may send back the
 * ColorConditionDto they received, so unknown properties such as active are dropped.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalendarColorConditionForm extends ColorConditionForm {
    @XmlElement
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
