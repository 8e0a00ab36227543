package galravio.calendar.service;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.model.Calendar;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.form.PermissionItemForm;

import java.util.List;
import java.util.Set;

/**
 * Global permissions of the plug-in and the roles users hold on a calendar. A null role means no
 * access.
 */
public interface PermissionService {
    GlobalPermissionKey USE = GlobalPermissionKey.of("galravio.calendar.use");

    GlobalPermissionKey EXPORT = GlobalPermissionKey.of("galravio.calendar.export");

    /**
     * Passes when the user holds every one of the keys; otherwise throws an unchecked SecurityException.
     */
    void checkPermissions(ApplicationUser user, Set<GlobalPermissionKey> permissions);

    boolean hasPermission(ApplicationUser user, GlobalPermissionKey permission);

    boolean hasJiraAccessPermission(ApplicationUser user);

    boolean hasUsePermission(ApplicationUser user, Calendar calendar);

    boolean hasAdminPermission(ApplicationUser user, Calendar calendar);

    CalendarRole getRole(ApplicationUser user, Calendar calendar);

    boolean canManageEvents(CalendarRole role, Calendar calendar);

    void updatePermissions(Calendar calendar, List<PermissionItemForm> permissions);

    void removeCalendarPermissions(Calendar calendar);
}
