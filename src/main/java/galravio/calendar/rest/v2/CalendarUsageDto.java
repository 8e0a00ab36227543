/*
 * Calendar summary plus a users count, held as a nullable Long that stays null until set.
 */
package galravio.calendar.rest.v2;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CalendarUsageDto extends CalendarDto {

    @XmlElement
    private Long users;

    public Long getUsers() {
        return users;
    }

    public void setUsers(Long users) {
        this.users = users;
    }

}
