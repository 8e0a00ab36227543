/*
 * Exercises quick filters over REST: create, list, update, favourite, activate, share and delete.
 * Events and backlog results from a DEMO calendar show which filters take effect. post, create and
 * list wrap the /quick-filter endpoints, and keys turns event or backlog JSON into a sorted set of
 * issue keys. Per-user favourite and active state is read back through the favourite list or
 * QuickFilterDao. Tests that make filters for the limit checks delete them in finally blocks,
 * because the favourite and visible-filter counts are shared per user.
 */
package galravio.calendar.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galravio.calendar.dao.QuickFilterDao;

import host.TestHost;
import host.TestHost.Answer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Job 9: a user's quick filters over REST (create, list, update, favourites, active, shares,
 * delete), applied to the event list and the backlog of a DEMO calendar on the due date.
 */
public class QuickFiltersTest {
    private static final String DECEMBER = "?start=2026-12-01&end=2026-12-31";

    private static int demoCalendar(String name) throws Exception {
        // A PROJECT calendar on project 10000 with events starting on the due date, built with
        // CalendarsTest's helpers.
        return CalendarsTest.create("alice", CalendarsTest.form(name, "PROJECT", "project", "10000", "eventStart", "duedate"));
    }

    private static Answer post(String user, String name, String query, String... groups) throws Exception {
        // List.of(groups) turns the varargs into the sharedGroups list; passing no groups makes
        // the filter private.
        return TestHost.call("POST", "/quick-filter", user, Map.of("name", name, "query", query, "sharedGroups", List.of(groups)));
    }

    private static int create(String user, String name, String query, String... groups) throws Exception {
        return post(user, name, query, groups).json().get("id").asInt();
    }

    /** The user's filters (or favourites) by id. */
    private static Map<Integer, JsonNode> list(String user, String path) throws Exception {
        Map<Integer, JsonNode> result = new HashMap<>();
        // Filters are keyed by id so each test can look up the one it made among everything else
        // the user sees.
        TestHost.call("GET", "/quick-filter" + path, user, null).json().forEach(it -> result.put(it.get("id").asInt(), it));
        return result;
    }

    private static Set<String> keys(JsonNode issues, String keyField) {
        Set<String> result = new TreeSet<>();
        issues.forEach(it -> {
            // Entries without a type field, such as backlog items, count as issues; entries typed
            // as anything other than ISSUE are skipped.
            if (!it.has("type") || "ISSUE".equals(it.get("type").asText())) {
                result.add(it.get(keyField).asText());
            }
        });
        return result;
    }

    private static Set<String> events(int calendarId, String query) throws Exception {
        return keys(TestHost.call("GET", "/calendar/events/" + calendarId + DECEMBER + query, "alice", null).json(), "issueKey");
    }

    @Test
    public void job9QuickFilterMadeListedUpdatedAndAppliedToEventsAndBacklog() throws Exception {
        int calendar = demoCalendar("Quick filter job");
        // The padded name is stored trimmed, and a new filter starts out favourite, active and
        // valid.
        JsonNode made = post("alice", "  Urgent  ", "priority = Highest").json();
        int id = made.get("id").asInt();
        assertEquals("Urgent", made.get("name").asText());
        assertTrue(made.get("favorite").asBoolean() && made.get("active").asBoolean() && made.get("valid").asBoolean());
        assertTrue(list("alice", "").containsKey(id));
        // Only DEMO-3 matches priority = Highest among December's due dates.
        assertEquals(Set.of("DEMO-3"), events(calendar, "&filter=" + id));

        JsonNode updated = TestHost.call("PUT", "/quick-filter/" + id, "alice",
                Map.of("name", "Low", "query", "priority = Low", "sharedGroups", List.of())).json();
        assertEquals("priority = Low", updated.get("query").asText());
        // After the update the new query takes effect at once: DEMO-4 on the calendar and DEMO-7
        // in the backlog.
        assertEquals(Set.of("DEMO-4"), events(calendar, "&filter=" + id));
        JsonNode backlog = TestHost.call("GET", "/calendar/events/" + calendar + "/backlog?filter=" + id, "alice", null).json();
        assertEquals(Set.of("DEMO-7"), keys(backlog.get("events"), "key"));

        assertEquals(204, TestHost.call("POST", "/quick-filter/" + id + "/setActive/false", "alice", null).status());
        assertFalse(list("alice", "/favorite").get(id).get("active").asBoolean());
        TestHost.call("POST", "/quick-filter/" + id + "/setActive/true", "alice", null);
        // deactivateAll clears the active flag on every favourite, which is why the filter was
        // reactivated just before.
        assertEquals(204, TestHost.call("POST", "/quick-filter/deactivateAll", "alice", null).status());
        assertTrue(list("alice", "/favorite").values().stream().noneMatch(it -> it.get("active").asBoolean()));
        // Removing the favourite keeps the filter in the user's list but with favorite false.
        assertEquals(204, TestHost.call("DELETE", "/quick-filter/" + id + "/favorite", "alice", null).status());
        assertFalse(list("alice", "").get(id).get("favorite").asBoolean());

        assertEquals(204, TestHost.call("DELETE", "/quick-filter/" + id, "alice", null).status());
        assertFalse(list("alice", "").containsKey(id));
        // A deleted filter no longer narrows the events.
        assertTrue(events(calendar, "&filter=" + id).containsAll(Set.of("DEMO-2", "DEMO-3", "DEMO-4")));
    }

    @Test
    public void aSharedFilterIsSeenUsedAndFavouritedByGroupMembersButEditedOnlyByItsOwnerOrAnAdmin() throws Exception {
        int calendar = demoCalendar("Quick filter shares");
        int shared = create("bob", "Bob's bugs", "issuetype = Bug", "team-a");
        int privateOne = create("bob", "Bob's own", "priority = Low");

        // A filter shared with team-a shows in alice's list but is not hers: not editable, not a
        // favourite, not own, and its groups are hidden.
        JsonNode seen = list("alice", "").get(shared);
        assertFalse(seen.get("editable").asBoolean() || seen.get("favorite").asBoolean() || seen.get("own").asBoolean());
        assertNull(seen.get("sharedGroups"));
        assertFalse(list("alice", "").containsKey(privateOne));
        // ian is outside team-a, so the shared filter is hidden from him.
        assertFalse(list("ian", "").containsKey(shared));
        // Applied only when visible: bob's private filter is left out of alice's query.
        assertEquals(Set.of("DEMO-3"), events(calendar, "&filter=" + shared + "&filter=" + privateOne));

        TestHost.call("POST", "/quick-filter/" + shared + "/favorite", "alice", null);
        TestHost.call("POST", "/quick-filter/" + shared + "/setActive/true", "alice", null);
        assertTrue(list("alice", "/favorite").get(shared).get("active").asBoolean());
        TestHost.call("POST", "/quick-filter/" + privateOne + "/favorite", "alice", null);
        // Favouriting a filter alice cannot see is ignored, and so is an unknown id, which still
        // answers 204.
        assertFalse(list("alice", "/favorite").containsKey(privateOne));
        assertEquals(204, TestHost.call("POST", "/quick-filter/999999/favorite", "alice", null).status());
        // userCount counts the users who have the filter as a favourite: bob as owner and alice.
        assertEquals(2L, list("bob", "").get(shared).get("userCount").asLong());

        Map<String, Object> change = Map.of("name", "Taken", "query", "issuetype = Task", "sharedGroups", List.of("team-a"));
        // A member can neither update nor delete another user's filter, but an admin can update
        // it.
        assertEquals(500, TestHost.call("PUT", "/quick-filter/" + shared, "alice", change).status());
        assertEquals(500, TestHost.call("DELETE", "/quick-filter/" + shared, "alice", null).status());
        assertEquals("Taken", TestHost.call("PUT", "/quick-filter/" + shared, "admin", change).json().get("name").asText());

        // Unshared, it leaves the member's list and favourites, and the member can no longer activate it.
        TestHost.call("POST", "/quick-filter/" + shared + "/setActive/false", "alice", null);
        // bob empties sharedGroups, which makes the filter private again.
        TestHost.call("PUT", "/quick-filter/" + shared, "bob", Map.of("name", "Mine", "query", "issuetype = Bug", "sharedGroups", List.of()));
        assertFalse(list("alice", "").containsKey(shared) || list("alice", "/favorite").containsKey(shared));
        TestHost.call("POST", "/quick-filter/" + shared + "/setActive/true", "alice", null);
        // Reads the DAO directly because the filter no longer shows in alice's lists, yet her
        // favourite row can still be checked.
        assertFalse(TestHost.bean(QuickFilterDao.class).getFavorite(TestHost.user("alice").getKey(), shared).isActive());
    }

    @Test
    public void aSharedQueryTheMemberCannotRunIsListedInvalidAndInactive() throws Exception {
        // Shared with jira-software-users, so bob sees it and can favourite it, but its query
        // names a project he cannot see.
        int ops = create("alice", "Ops work", "project = OPS", "jira-software-users");
        TestHost.call("POST", "/quick-filter/" + ops + "/favorite", "bob", null);
        TestHost.call("POST", "/quick-filter/" + ops + "/setActive/true", "bob", null);
        JsonNode forBob = list("bob", "/favorite").get(ops);
        assertFalse(forBob.get("valid").asBoolean() || forBob.get("active").asBoolean());
        // The invalid message is the JQL error as bob's query run reports it, and the filter stays
        // inactive even after setActive true.
        assertEquals("The value 'OPS' does not exist for the field 'project'.", forBob.get("invalidMessage").asText());
        // For alice, who can see OPS, the same filter stays valid.
        assertTrue(list("alice", "").get(ops).get("valid").asBoolean());
        TestHost.call("DELETE", "/quick-filter/" + ops, "alice", null);
    }

    @Test
    public void invalidNamesAndQueriesAreRefusedWithTheirMessages() throws Exception {
        assertEquals("This field is required.", post("alice", " ", "priority = Low").json().get("error").asText());
        // A 201-character name is refused as too long.
        assertEquals("The value is too long.", post("alice", "n".repeat(201), "priority = Low").json().get("error").asText());
        assertEquals("This field is required.", post("alice", "No query", "  ").json().get("error").asText());
        assertEquals("Error in the JQL Query: Expecting a value but got the end of the query. (line 1, character 11)",
                post("alice", "Broken", "priority = ").json().get("error").asText());
        assertEquals("Field 'colour' does not exist or you do not have permission to view it.",
                post("alice", "Unknown", "colour = red").json().get("error").asText());
        // The query is 522 characters: 11 before the run of x's, 510 x's and a closing quote.
        String longQuery = "summary ~ \"" + "x".repeat(510) + "\"";
        assertEquals("The value is too long.", post("alice", "Long", longQuery).json().get("error").asText());
        int id = create("alice", "Kept", "priority = Low");
        // A failed update leaves the stored query as it was, as the next check shows.
        assertEquals(500, TestHost.call("PUT", "/quick-filter/" + id, "alice",
                Map.of("name", "Kept", "query", "priority = Nope", "sharedGroups", List.of())).status());
        assertEquals("priority = Low", list("alice", "").get(id).get("query").asText());
        TestHost.call("DELETE", "/quick-filter/" + id, "alice", null);
    }

    @Test
    public void thirtyFavouritesAreTheLimitAndThirtyOneVisibleFiltersStopCreation() throws Exception {
        List<Integer> made = new ArrayList<>();
        try {
            JsonNode last;
            // Creates filters until one comes back not favourite; that one is the first past the
            // favourite limit.
            do {
                last = post("ian", "Limit " + made.size(), "priority = Low").json();
                made.add(last.get("id").asInt());
            } while (last.get("favorite").asBoolean());
            // ian then has exactly 30 favourites, and the filter made last is not among them.
            assertEquals(30, list("ian", "/favorite").size());
            int extra = made.get(made.size() - 1);
            TestHost.call("POST", "/quick-filter/" + extra + "/favorite", "ian", null);
            assertFalse(list("ian", "/favorite").containsKey(extra));
            // Removing the first favourite frees a slot, so the extra filter can be favourited.
            TestHost.call("DELETE", "/quick-filter/" + made.get(0) + "/favorite", "ian", null);
            TestHost.call("POST", "/quick-filter/" + extra + "/favorite", "ian", null);
            assertTrue(list("ian", "/favorite").containsKey(extra));

            // With 31 visible filters, creating another is refused.
            assertEquals("Quick filter limit exceeded", post("ian", "One more", "priority = Low").json().get("error").asText());
        } finally {
            // Every filter made here is deleted, whether or not the assertions passed.
            for (int id : made) {
                TestHost.call("DELETE", "/quick-filter/" + id, "ian", null);
            }
        }
    }

    @Test
    public void onlyTheUsersOwnFavouritesCountOnceEach() throws Exception {
        QuickFilterDao dao = TestHost.bean(QuickFilterDao.class);
        List<String> groups = List.of("jira-software-users", "site-admins");
        // Counts relative to the starting value, because earlier tests may have left favourites.
        // JIRAUSER10104 is the key this test counts ian's favourites under.
        long before = dao.countFavorite("JIRAUSER10104", groups);
        // Shared with both groups passed to countFavorite, yet the new favourite adds only one.
        int id = create("ian", "Shared twice", "priority = Low", "jira-software-users", "site-admins");
        try {
            assertEquals(before + 1, dao.countFavorite("JIRAUSER10104", groups));
            // another member's favourite of it is not ian's
            assertEquals(204, TestHost.call("POST", "/quick-filter/" + id + "/favorite", "alice", null).status());
            assertEquals(before + 1, dao.countFavorite("JIRAUSER10104", groups));
        } finally {
            TestHost.call("DELETE", "/quick-filter/" + id, "ian", null);
        }
    }
}
