/*
 * Reads and saves the event types of a calendar through CustomEventTypeDao. One read method
 * requires the user to have a role in the calendar; the other does no check. saveEventTypes brings
 * the stored list in line with the given list: stored types whose ids are missing are passed to
 * setDeletedByIds, items with an id are updated, and items without an id are created.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import galravio.calendar.dao.CustomEventTypeDao;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.EventType;
import galravio.calendar.rest.v2.EventTypeDto;
import galravio.calendar.service.EventTypeService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.util.ValidationException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventTypeServiceImpl implements EventTypeService {
    private final CustomEventTypeDao eventTypeRepository;
    private final PermissionService permissionService;

    @Autowired
    public EventTypeServiceImpl(
            CustomEventTypeDao eventTypeRepository,
            PermissionService permissionService
    ) {
        this.eventTypeRepository = eventTypeRepository;
        this.permissionService = permissionService;
    }

    @Override
    public List<EventTypeDto> getEventTypes(ApplicationUser user, Calendar calendar) {
        // A null role means the user has no access to this calendar.
        if (permissionService.getRole(user, calendar) == null) {
            throw new SecurityException("You can't access this calendar");
        }

        List<EventType> types = eventTypeRepository.getCalendarTypes(calendar);

        return types.stream()
                .map(EventTypeDto::build)
                .collect(Collectors.toList());
    }

    /**
     * Has no permission check; callers must have checked access themselves.
     */
    @Override
    public List<EventTypeDto> getEventTypes(Calendar calendar) {
        return eventTypeRepository.getCalendarTypes(calendar).stream()
                .map(EventTypeDto::build)
                .collect(Collectors.toList());

    }

    @Override
    public void saveEventTypes(Calendar calendar, List<EventTypeDto> newTypes) {
        // When events are disabled the call returns at once, so both the new list and the stored
        // types are left untouched.
        if (!calendar.getEventsEnabled()) {
            return;
        }

        // Requires between 1 and 10 types; null or empty lists and lists of 11 or more are
        // rejected.
        if (newTypes == null || newTypes.size() == 0) {
            throw new ValidationException("eventTypes", "At least one event type must be present if events are enabled");
        }
        if (newTypes.size() > 10) {
            throw new ValidationException("eventTypes", "You can have up to 10 event types per calendar");
        }

        List<EventType> eventTypes = eventTypeRepository.getCalendarTypes(calendar);

        if (eventTypes != null && eventTypes.size() > 0) {
            // Items without an id add null to newIds, which matches no stored id. For example,
            // stored ids {1, 2, 3} and items with ids 1 and null give removed ids {2, 3}.
            Set<Integer> oldIds = eventTypes.stream()
                    .map(EventType::getID)
                    .collect(Collectors.toSet());
            Set<Integer> newIds = newTypes.stream()
                    .map(EventTypeDto::getId)
                    .collect(Collectors.toSet());

            Set<Integer> removedIds = Sets.difference(oldIds, newIds);

            if (removedIds.size() > 0) {
                eventTypeRepository.setDeletedByIds(removedIds);
            }
        }

        // Items are handled in list order, so when a later item fails, the earlier ones have
        // already been saved.
        for (EventTypeDto item : newTypes) {
            if (item.getId() != null) {
                EventType eventType = eventTypeRepository.findOne(item.getId());

                // An id belonging to another calendar is refused, so one calendar's save cannot
                // rename another calendar's types.
                if (!eventType.getCalendar().equals(calendar)) {
                    throw new RuntimeException("calendar mismatch");
                }

                eventType.setName(item.getName());
                eventType.setIcon(item.getIcon());
                eventType.save();
            } else {
                // A new type must have a name and an icon; a missing one throws
                // NullPointerException.
                Preconditions.checkNotNull(item.getName());
                Preconditions.checkNotNull(item.getIcon());

                eventTypeRepository.create(calendar.getID(), item);
            }
        }
    }

}
