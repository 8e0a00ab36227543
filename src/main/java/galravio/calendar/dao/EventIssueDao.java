/*
 * Declares the link between an event and a list of issues, saved per event and cleared by event or
 * by calendar.
 */
package galravio.calendar.dao;

import com.atlassian.jira.issue.Issue;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.Event;

import java.util.List;

public interface EventIssueDao {
    void deleteByEvent(Event event);

    void deleteByCalendar(Calendar calendar);

    void saveIssues(Event event, List<Issue> issues);
}
