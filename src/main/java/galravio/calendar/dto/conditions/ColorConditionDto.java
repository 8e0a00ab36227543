/*
 * Adds to the inherited ColorConditionForm fields an id, an active flag and a SelectOptionDto
 * value, each a nullable wrapper or object exposed as a JAXB element with plain accessors.
 */
package galravio.calendar.dto.conditions;

import galravio.calendar.rest.v2.SelectOptionDto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ColorConditionDto extends ColorConditionForm {
    @XmlElement
    private Integer id;
    /**
     * Boolean rather than boolean, so an absent flag stays null instead of reading as false.
     */
    @XmlElement
    private Boolean active;
    @XmlElement
    private SelectOptionDto selectOptionValue;

    public Integer getId() {
        return id;
    }

    public Boolean getActive() {
        return active;
    }

    public SelectOptionDto getSelectOptionValue() {
        return selectOptionValue;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setSelectOptionValue(SelectOptionDto selectOptionValue) {
        this.selectOptionValue = selectOptionValue;
    }
}
