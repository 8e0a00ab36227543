/*
 * JAXB bean carrying a global disabled flag and a set of disabled project identifiers.
 */
package galravio.calendar.rest.v2;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GlanceSettingsDto {

    /**
     * Boolean rather than boolean, so an unset flag is null, not false.
     */
    @XmlElement private Boolean disabled;
    @XmlElement private Set<String> disabledProjects;

    public Boolean getDisabled() {
        return disabled;
    }

    public Set<String> getDisabledProjects() {
        return disabledProjects;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public void setDisabledProjects(Set<String> disabledProjects) {
        this.disabledProjects = disabledProjects;
    }

    /**
     * JAXB needs this no-argument constructor to unmarshal, because declaring the two-argument
     * constructor removes the implicit default one.
     */
    public GlanceSettingsDto() {
    }

    public GlanceSettingsDto(Boolean disabled, Set<String> disabledProjects) {
        this.disabled = disabled;
        this.disabledProjects = disabledProjects;
    }
}
