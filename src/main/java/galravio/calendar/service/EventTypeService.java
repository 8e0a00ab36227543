/*
 * Reads a calendar's event types, either with or without a user, and saves a list of EventTypeDto
 * back to that calendar.
 */
package galravio.calendar.service;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.EventTypeDto;

import java.util.List;

public interface EventTypeService {

    List<EventTypeDto> getEventTypes(ApplicationUser user, Calendar calendar);

    List<EventTypeDto> getEventTypes(Calendar calendar);

    void saveEventTypes(Calendar calendar, List<EventTypeDto> dtos);
}
