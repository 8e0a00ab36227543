/*
 * Carries one deleted occurrence of an event as two plain numbers, the event's ID and the
 * occurrence value. create builds it from a DeletedEvent, and the no-arg constructor and setters
 * let a JSON mapper fill it back in.
 */
package galravio.calendar.dto.migration.event;

import galravio.calendar.model.DeletedEvent;

public class MigrationDeletedEventDto {
    private long eventId;
    private long occurrence;

    public static MigrationDeletedEventDto create(DeletedEvent deletedEvent) {
        // longValue unboxes the occurrence, so a DeletedEvent without an occurrence makes this
        // throw NullPointerException.
        return new MigrationDeletedEventDto(deletedEvent.getEvent().getID(), deletedEvent.getOccurrence().longValue());
    }

    public long getEventId() {
        return eventId;
    }

    public long getOccurrence() {
        return occurrence;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setOccurrence(long occurrence) {
        this.occurrence = occurrence;
    }

    public MigrationDeletedEventDto(long eventId, long occurrence) {
        this.eventId = eventId;
        this.occurrence = occurrence;
    }

    public MigrationDeletedEventDto() {
    }
}
