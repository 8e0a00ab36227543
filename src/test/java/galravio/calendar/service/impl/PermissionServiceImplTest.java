package galravio.calendar.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.permission.GlobalPermissionKey;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.CalendarType;
import galravio.calendar.rest.v2.form.PermissionItemForm;
import galravio.calendar.service.PermissionService;

import host.TestHost;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;

import org.junit.Test;

/**
 * Calendar roles from the Share rows, global permissions, and who may manage events.
 */
public class PermissionServiceImplTest {

    private static PermissionItemForm item(PermissionType type, String key, CalendarRole role) {
        PermissionItemForm form = new PermissionItemForm();
        form.setType(type);
        form.setEntityKey(key);
        form.setRole(role);
        return form;
    }

    private static Calendar calendar(CalendarRole eventManagerRole, PermissionItemForm... permissions) throws Exception {
        Calendar calendar = TestHost.bean(ActiveObjects.class).create(Calendar.class, new DBParam("NAME", "perm"),
                new DBParam("COLOR", "#112233"), new DBParam("TYPE", CalendarType.BASIC), new DBParam("EVENT_MANAGER_ROLE", eventManagerRole),
                new DBParam("DISPLAYED_FIELDS", ""), new DBParam("EVENT_FIELDS", "summary"));
        TestHost.bean(PermissionService.class).updatePermissions(calendar, Arrays.asList(permissions));
        return calendar;
    }

    @Test
    public void rolesComeFromUserAndGroupRowsAndJiraAdministratorsAreAdmin() throws Exception {
        PermissionService service = TestHost.bean(PermissionService.class);
        Calendar calendar = calendar(CalendarRole.ADMIN,
                item(PermissionType.GROUP, "team-a", CalendarRole.USER),
                item(PermissionType.USER, TestHost.user("bob").getKey(), CalendarRole.ADMIN));
        assertEquals(CalendarRole.USER, service.getRole(TestHost.user("alice"), calendar));
        assertEquals(CalendarRole.ADMIN, service.getRole(TestHost.user("bob"), calendar));
        assertEquals(CalendarRole.ADMIN, service.getRole(TestHost.user("admin"), calendar));
        assertNull(service.getRole(TestHost.user("carol"), calendar));
        assertTrue(service.hasUsePermission(TestHost.user("alice"), calendar));
        assertFalse(service.hasAdminPermission(TestHost.user("alice"), calendar));
        assertFalse(service.hasUsePermission(TestHost.user("dave"), calendar));
        assertTrue(service.hasPermission(TestHost.user("alice"), PermissionService.USE));
        assertFalse(service.hasPermission(TestHost.user("alice"), GlobalPermissionKey.ADMINISTER));
        assertTrue(service.hasJiraAccessPermission(TestHost.user("alice")));
        assertFalse(service.hasJiraAccessPermission(TestHost.user("carol")));
    }

    @Test
    public void eventManagerRoleDecidesWhoManagesEvents() throws Exception {
        PermissionService service = TestHost.bean(PermissionService.class);
        Calendar adminsOnly = calendar(CalendarRole.ADMIN);
        Calendar everyone = calendar(CalendarRole.USER);
        Calendar unset = calendar(null);
        assertTrue(service.canManageEvents(CalendarRole.ADMIN, adminsOnly));
        assertFalse(service.canManageEvents(CalendarRole.USER, adminsOnly));
        assertTrue(service.canManageEvents(CalendarRole.USER, everyone));
        assertTrue(service.canManageEvents(CalendarRole.USER, unset));
        assertFalse(service.canManageEvents(null, everyone));
    }

    @Test
    public void updateReplacesTheRowsAndRemoveDeletesThem() throws Exception {
        PermissionService service = TestHost.bean(PermissionService.class);
        Calendar calendar = calendar(CalendarRole.USER, item(PermissionType.GROUP, "team-a", CalendarRole.USER),
                item(PermissionType.USER, "admin", CalendarRole.ADMIN));
        PermissionItemForm kept = item(PermissionType.GROUP, "team-a", CalendarRole.ADMIN);
        kept.setId(Arrays.stream(calendar.getPermissions()).filter(it -> it.getPermissionType() == PermissionType.GROUP).findFirst().get().getID());
        service.updatePermissions(calendar, List.of(kept, item(PermissionType.USER, TestHost.user("bob").getKey(), CalendarRole.USER)));
        assertEquals(2, calendar.getPermissions().length);
        assertEquals(CalendarRole.ADMIN, service.getRole(TestHost.user("alice"), calendar));
        assertEquals(CalendarRole.USER, service.getRole(TestHost.user("bob"), calendar));
        service.removeCalendarPermissions(calendar);
        assertEquals(0, calendar.getPermissions().length);
    }

    @Test
    public void checkPermissionsNeedsEveryKey() throws Exception {
        PermissionService service = TestHost.bean(PermissionService.class);
        service.checkPermissions(TestHost.user("alice"), java.util.Set.of(PermissionService.USE, PermissionService.EXPORT));
        try {
            service.checkPermissions(TestHost.user("alice"), java.util.Set.of(PermissionService.USE, GlobalPermissionKey.ADMINISTER));
            org.junit.Assert.fail("alice is no administrator");
        } catch (SecurityException expected) {
        }
    }
}
