package galravio.calendar.dto.rem;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reminder settings as returned to clients: the form's two type and value pairs and the all-day
 * time, plus warnings to show next to them. The warnings list is null until set.
 */
@XmlRootElement
public class ReminderConfigurationDto extends ReminderConfigurationForm {
    @XmlElement
    private List<String> warnings;

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }
}
