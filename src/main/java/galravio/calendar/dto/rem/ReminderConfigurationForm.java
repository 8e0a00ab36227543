/*
 * Holds reminder settings as a mutable JAXB bean in two parts: a timed type with an Integer value,
 * and an all-day type with an Integer value plus an all-day time string. Setters store values
 * unchecked, and every field can be null.
 */
package galravio.calendar.dto.rem;

import galravio.calendar.model.ReminderAllDayType;
import galravio.calendar.model.ReminderTimedType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReminderConfigurationForm {
    @XmlElement
    private ReminderTimedType timedNotificationType;
    /**
     * Integer rather than int, so a value that is left out stays null instead of reading as 0.
     */
    @XmlElement
    private Integer timedNotificationValue;
    @XmlElement
    private ReminderAllDayType allDayNotificationType;
    /**
     * The same null rule as the timed value applies here.
     */
    @XmlElement
    private Integer allDayNotificationValue;
    /**
     * Kept as raw text: nothing in this class parses it or checks its format.
     */
    @XmlElement
    private String allDayTime;

    public ReminderTimedType getTimedNotificationType() {
        return timedNotificationType;
    }

    public Integer getTimedNotificationValue() {
        return timedNotificationValue;
    }

    public ReminderAllDayType getAllDayNotificationType() {
        return allDayNotificationType;
    }

    public Integer getAllDayNotificationValue() {
        return allDayNotificationValue;
    }

    public String getAllDayTime() {
        return allDayTime;
    }

    public void setTimedNotificationType(ReminderTimedType timedNotificationType) {
        this.timedNotificationType = timedNotificationType;
    }

    public void setTimedNotificationValue(Integer timedNotificationValue) {
        this.timedNotificationValue = timedNotificationValue;
    }

    public void setAllDayNotificationType(ReminderAllDayType allDayNotificationType) {
        this.allDayNotificationType = allDayNotificationType;
    }

    public void setAllDayNotificationValue(Integer allDayNotificationValue) {
        this.allDayNotificationValue = allDayNotificationValue;
    }

    public void setAllDayTime(String allDayTime) {
        this.allDayTime = allDayTime;
    }
}
