/*
 * Keeps the links between events and issues. saveIssues reconciles an event's links so that
 * afterwards they match the given issue list exactly: stale links are deleted, existing matches
 * are kept, and missing ones are created. The bulk deletes run as QueryDSL statements, and the
 * per-calendar delete finds its events through a subquery on the shared EVENT path.
 */
package galravio.calendar.dao.impl;

import static galravio.calendar.dao.impl.CustomEventDaoImpl.EVENT;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.util.OnRollback;
import com.querydsl.sql.SQLExpressions;

import galravio.calendar.dao.EventIssueDao;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventIssue;
import galravio.calendar.model.querydsl.QEventIssue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventIssueDaoImpl implements EventIssueDao {

    private static final QEventIssue EVENT_ISSUE = new QEventIssue();

    private final DatabaseAccessor databaseAccessor;
    private final ActiveObjects activeObjects;

    @Autowired
    public EventIssueDaoImpl(DatabaseAccessor databaseAccessor, @ComponentImport ActiveObjects activeObjects) {
        this.databaseAccessor = databaseAccessor;
        this.activeObjects = activeObjects;
    }

    @Override
    public void saveIssues(Event event, List<Issue> issues) {
        // Duplicate issues in the list collapse to one id here. The set is later trimmed to the
        // ids that still need a row.
        final Set<Long> newIssueIds = issues.stream().map(Issue::getId).collect(Collectors.toSet());
        // Each existing link is either deleted or has its id taken out of the set so it is not
        // created again. With links {10, 11} and issues [11, 12], link 10 is deleted, 11 is kept
        // and 12 is created. If two links share an id, the second is deleted because the first
        // already removed the id.
        for (EventIssue issue : event.getIssues()) {
            if (!newIssueIds.contains(issue.getIssueId())) {
                activeObjects.delete(issue);
            } else {
                newIssueIds.remove(issue.getIssueId());
            }
        }
        // Only ids without an existing link remain in the set at this point.
        for (Long newIssueId : newIssueIds) {
            activeObjects.create(EventIssue.class,
                    new DBParam("EVENT_ID", event.getID()),
                    new DBParam("ISSUE_ID", newIssueId)
            );
        }
    }

    @Override
    public void deleteByEvent(Event event) {
        // Removes every issue link of this event in one statement.
        databaseAccessor.run(connection -> {
            return connection.delete(EVENT_ISSUE)
                    .where(EVENT_ISSUE.EVENT_ID.eq(event.getID()))
                    .execute();
        }, OnRollback.NOOP);
    }

    @Override
    public void deleteByCalendar(Calendar calendar) {
        // The subquery picks the ids of the calendar's events, so one DELETE clears the links of
        // all of them.
        databaseAccessor.run((connection) -> {
            return connection.delete(EVENT_ISSUE)
                    .where(EVENT_ISSUE.EVENT_ID.in(
                            SQLExpressions.select(EVENT.ID)
                                    .from(EVENT)
                                    .where(EVENT.CALENDAR_ID.eq(calendar.getID()))
                    ))
                    .execute();
        }, OnRollback.NOOP);
    }

}
