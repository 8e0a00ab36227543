/*
 * Links an Event to a numeric issue id; both columns are indexed, so lookups work from either
 * side.
 */
package galravio.calendar.model;

import lombok.NonNull;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

public interface EventIssue extends Entity {
    @NotNull
    @Indexed
    Event getEvent();

    void setEvent(Event event);

    @Indexed
    @NonNull
    Long getIssueId();

    void setIssueId(Long issueId);
}
