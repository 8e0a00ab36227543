/*
 * Runs the plug-in's DAO implementations against an in-memory H2 database through
 * ActiveObjectsOnH2 and DatabaseAccessorOnH2, and each test gets a fresh database. Rows are
 * written through the Active Objects side and read back through DAO finders that take both
 * objects. The tests check filtering, joins, ordering, counts and deletes. The last test builds a
 * Spring context around DefaultCalendarServiceImpl and checks that a service call which throws
 * leaves no row behind once the context's transaction handling wraps the service.
 */
package galravio.calendar.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.ImmutableMap;

import galravio.calendar.dto.Page;
import galravio.calendar.dto.defcal.DefaultCalendarForm;
import galravio.calendar.dto.event.EventForm;
import galravio.calendar.dto.event.RecurrenceType;
import galravio.calendar.dto.qf.QuickFilterForm;
import galravio.calendar.model.Calendar;
import galravio.calendar.model.DefaultCalendar;
import galravio.calendar.model.Event;
import galravio.calendar.model.EventIssue;
import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterFavorite;
import galravio.calendar.model.QuickFilterShare;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.service.DefaultCalendarService;
import galravio.calendar.service.PermissionService;
import galravio.calendar.service.impl.DefaultCalendarServiceImpl;
import galravio.calendar.util.TransactionalAnnotationProcessor;

import host.ActiveObjectsOnH2;
import host.DatabaseAccessorOnH2;
import host.H2Database;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The plug-in's DAOs on the Active Objects and pocketknife stand-ins over one in-memory H2. */
public class DaoOnH2Test {
    /**
     * Fixed base instant; hour(n) counts from it, so event times read as plain hour numbers.
     */
    private static final Instant T0 = Instant.parse("2024-05-01T00:00:00Z");

    private ActiveObjectsOnH2 ao;
    private DatabaseAccessorOnH2 accessor;

    @Before
    public void setUp() {
        // A random database name isolates each test, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // data while no connection is open.
        H2Database db = new H2Database("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // The entity classes listed here are the tables the tests can write and read.
        ao = new ActiveObjectsOnH2(db, Arrays.asList(Calendar.class, DefaultCalendar.class, Event.class,
                EventIssue.class, QuickFilter.class, QuickFilterShare.class, QuickFilterFavorite.class));
        // Uses the same H2 database, so rows created through ao are visible to the DAOs' queries.
        accessor = new DatabaseAccessorOnH2(db);
    }

    @Test
    public void quickFiltersWrittenByActiveObjectsAreReadByQuerydsl() {
        QuickFilterDaoImpl dao = new QuickFilterDaoImpl(ao, accessor);
        // alice owns one filter; bob owns one shared with devs and ops and another shared only
        // with hr.
        QuickFilter own = dao.create("alice", filterForm("mine", null));
        QuickFilter shared = dao.create("bob", filterForm("shared", List.of("devs", "ops")));
        QuickFilter hidden = dao.create("bob", filterForm("hidden", List.of("hr")));

        // alice, in group devs, gets her own filter and bob's devs filter; the hr-only one is left
        // out even though its id is in the set.
        List<QuickFilter> found = dao.findApplicable(Set.of(own.getID(), shared.getID(), hidden.getID()), "alice", List.of("devs"));
        assertEquals(Set.of("mine", "shared"), found.stream().map(QuickFilter::getName).collect(Collectors.toSet()));
        // One share row is written per group, and each share points back to its filter.
        assertEquals(2, shared.getShares().length);
        assertEquals(shared, shared.getShares()[0].getFilter());

        dao.addFavorite("alice", shared.getID(), true);
        // Only the favourite filter appears: own has no favourites and is missing from the map
        // rather than mapped to zero.
        assertEquals(Map.of(shared.getID(), 1L), dao.countAllByFilterBatch(List.of(own.getID(), shared.getID())));
        // The favourite row remains after deactivation, since getFavorite still returns it, but it
        // is marked inactive.
        dao.deactivateForUser("alice");
        assertFalse(dao.getFavorite("alice", shared.getID()).isActive());
    }

    @Test
    public void defaultCalendarsPageJoinsAndOrdersByCalendarName() {
        DefaultCalendarDaoImpl dao = new DefaultCalendarDaoImpl(ao, accessor);
        // Beta is created before Alpha, so the order in the result comes from the sort and not
        // from insertion.
        dao.create(defaultForm(calendar("Beta").getID(), "g1"));
        dao.create(defaultForm(calendar("Alpha").getID(), "g2"));

        // Page 0, sorted on CAL.NAME, a column of the joined calendar table.
        Page<DefaultCalendar> page = dao.findAll(0, "CAL.NAME", "ASC");
        assertEquals(List.of("Alpha", "Beta"), page.getItems().stream().map(d -> d.getCalendar().getName()).collect(Collectors.toList()));
        assertEquals(2, page.getTotal());
    }

    @Test
    public void customEventRangeFinders() {
        CustomEventDaoImpl dao = new CustomEventDaoImpl(ao, accessor);
        Calendar cal = calendar("Cal");
        // Times are hours from T0; the query window below runs from hour 8 to hour 30.
        Event inside = event(dao, cal, "inside", 10, 20, ImmutableMap.of());
        event(dao, cal, "spanning", 0, 100, ImmutableMap.of());
        event(dao, cal, "before", 0, 5, ImmutableMap.of());
        event(dao, cal, "daily", 1, 2, ImmutableMap.of("REC_TYPE", RecurrenceType.DAILY));
        ao.create(EventIssue.class, new DBParam("EVENT_ID", inside.getID()), new DBParam("ISSUE_ID", 42L));

        // spanning (0 to 100) covers the window and comes first, inside (10 to 20) lies within it,
        // before (0 to 5) ends too early, and the recurring daily event is not returned here.
        assertEquals(List.of("spanning", "inside"), names(dao.findEvents(cal, hour(8), hour(30))));
        // daily is returned even though its own hours, 1 to 2, come before the window.
        assertEquals(List.of("daily"), names(dao.findRecurringEvents(cal, hour(8), hour(30))));
        // Counts the same two non-recurring events that findEvents returns.
        assertEquals(2, dao.countEvents(cal, hour(8), hour(30)));
        // inside is linked to issue 42 and starts at hour 10, after the instant given, and the
        // past finder returns nothing for it.
        assertEquals(List.of("inside"), names(dao.findEventsByIssue(hour(0), 42L)));
        assertEquals(List.of(), names(dao.findPastEventsByIssue(hour(0), 42L)));
        assertEquals(RecurrenceType.DAILY, dao.findRecurringEvents(cal, hour(8), hour(30)).get(0).getRecurrenceType());
        assertEquals(1, inside.getIssues().length);

        // countByCalendar reaching zero shows that all four events of the calendar were removed.
        dao.deleteByCalendar(cal);
        assertEquals(0, dao.countByCalendar(cal));
    }

    @Test
    public void transactionalServiceCallThatThrowsWritesNothing() {
        // A PermissionService built as a JDK dynamic proxy, whose every method returns null.
        PermissionService anyone = (PermissionService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PermissionService.class}, (proxy, method, args) -> null);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier hands the context the test's ao, so the service's writes and the counts
        // below use the same database.
        context.registerBean(ActiveObjects.class, () -> ao);
        // Registered before refresh, so it is in place when the service bean is created.
        context.registerBean(TransactionalAnnotationProcessor.class);
        context.registerBean(DefaultCalendarService.class,
                () -> new DefaultCalendarServiceImpl(new DefaultCalendarDaoImpl(ao, accessor), anyone, null));
        context.refresh();
        DefaultCalendarService service = context.getBean(DefaultCalendarService.class);
        // The service must come out of the context as an AOP proxy for the rollback check below to
        // mean anything.
        assertTrue(AopUtils.isAopProxy(service));

        // There is no calendar 99: the row is inserted, then building the answer throws.
        try {
            service.create(null, defaultForm(99, "g"));
            fail();
        } catch (NullPointerException expected) {
            // A count of zero shows that the row inserted before the exception was rolled back
            // with the failing call.
            assertEquals(0, ao.count(DefaultCalendar.class));
        }
        // With an existing calendar the same call succeeds, and its single row stays.
        assertEquals("Cal", service.create(null, defaultForm(calendar("Cal").getID(), "g")).getCalendar().getName());
        assertEquals(1, ao.count(DefaultCalendar.class));
        context.close();
    }

    private Calendar calendar(String name) {
        // A minimal calendar row: a name, a colour and the BASIC type.
        return ao.create(Calendar.class, new DBParam("NAME", name), new DBParam("COLOR", "#123456"),
                new DBParam("TYPE", CalendarType.BASIC));
    }

    private static Event event(CustomEventDaoImpl dao, Calendar cal, String name, int startHour, int endHour, Map<String, Object> overrides) {
        EventForm form = new EventForm();
        form.setCalendarId(cal.getID());
        form.setName(name);
        form.setAllDay(false);
        form.setStartDateTime(hour(startHour));
        form.setEndDateTime(hour(endHour));
        // overrides carry extra columns next to the form, as REC_TYPE does for the daily event.
        return dao.create(form, null, overrides);
    }

    private static Instant hour(int hours) {
        // Example: hour(8) is T0 plus 28800 seconds.
        return T0.plusSeconds(3600L * hours);
    }

    private static List<String> names(List<Event> events) {
        return events.stream().map(Event::getName).collect(Collectors.toList());
    }

    private static QuickFilterForm filterForm(String name, List<String> groups) {
        QuickFilterForm form = new QuickFilterForm();
        form.setName(name);
        form.setQuery("project = X");
        form.setSharedGroups(groups);
        return form;
    }

    private static DefaultCalendarForm defaultForm(int calendarId, String group) {
        DefaultCalendarForm form = new DefaultCalendarForm();
        form.setCalendarId(calendarId);
        form.setGroupName(group);
        // Every default-calendar row in these tests has alwaysAdd set.
        form.setAlwaysAdd(true);
        return form;
    }
}
