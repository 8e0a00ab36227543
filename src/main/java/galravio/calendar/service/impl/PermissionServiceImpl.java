/*
 * Answers permission questions for the calendar plug-in. Global keys go to Jira's
 * GlobalPermissionManager, Jira access is checked against the groups of the application roles, and
 * a calendar role is worked out from the calendar's permission rows, matched by user key or group
 * name. hasUsePermission, hasAdminPermission and canManageEvents all build on getRole's result.
 * updatePermissions and removeCalendarPermissions write those rows through Active Objects. A null
 * or inactive user fails every user check before any manager is asked.
 */
package galravio.calendar.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.model.Calendar;
import galravio.calendar.model.Permission;
import galravio.calendar.model.PermissionType;
import galravio.calendar.rest.v2.CalendarRole;
import galravio.calendar.rest.v2.form.PermissionItemForm;
import galravio.calendar.service.PermissionService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Global permissions through Jira's GlobalPermissionManager; calendar roles from the calendar's
 * Share rows: a USER row for the user's key or a GROUP row for one of the user's groups, the
 * stronger role winning. Jira administrators are ADMIN on every calendar, as in the picker.
 */
@Component
public class PermissionServiceImpl implements PermissionService {
    /**
     * Writes and deletes Permission rows; reads go through the Calendar entity's own
     * getPermissions.
     */
    private final ActiveObjects ao;
    private final GlobalPermissionManager globalPermissionManager;
    private final GroupManager groupManager;
    private final ApplicationRoleManager applicationRoleManager;

    @Autowired
    public PermissionServiceImpl(@ComponentImport ActiveObjects ao,
                                 @ComponentImport GlobalPermissionManager globalPermissionManager,
                                 @ComponentImport GroupManager groupManager,
                                 @ComponentImport ApplicationRoleManager applicationRoleManager) {
        this.ao = ao;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
        this.applicationRoleManager = applicationRoleManager;
    }

    @Override
    public void checkPermissions(ApplicationUser user, Set<GlobalPermissionKey> permissions) {
        // Stops at the first key the user lacks; an empty set passes without any lookup.
        for (GlobalPermissionKey permission : permissions) {
            if (!hasPermission(user, permission)) {
                throw new SecurityException("Permission denied");
            }
        }
    }

    @Override
    public boolean hasPermission(ApplicationUser user, GlobalPermissionKey permission) {
        // The null and active checks come first, so the manager is never asked about a missing or
        // deactivated user.
        return user != null && user.isActive() && globalPermissionManager.hasPermission(permission, user);
    }

    /**
     * Jira access means membership of a group of any application role.
     */
    @Override
    public boolean hasJiraAccessPermission(ApplicationUser user) {
        if (user == null || !user.isActive()) {
            return false;
        }
        // Groups are compared by name against each role's groups, and the first match returns
        // true.
        Collection<String> groups = groupManager.getGroupNamesForUser(user);
        for (ApplicationRole role : applicationRoleManager.getRoles()) {
            for (Group group : role.getGroups()) {
                if (groups.contains(group.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasUsePermission(ApplicationUser user, Calendar calendar) {
        return getRole(user, calendar) != null;
    }

    @Override
    public boolean hasAdminPermission(ApplicationUser user, Calendar calendar) {
        // Compares against the enum constant, so a null role (no access) gives false.
        return getRole(user, calendar) == CalendarRole.ADMIN;
    }

    @Override
    public CalendarRole getRole(ApplicationUser user, Calendar calendar) {
        if (user == null || !user.isActive()) {
            return null;
        }
        // A Jira administrator gets ADMIN before any row is read, whatever the calendar's rows
        // say.
        if (hasPermission(user, GlobalPermissionKey.ADMINISTER)) {
            return CalendarRole.ADMIN;
        }
        // Fetched once, so each GROUP row becomes a collection lookup instead of another manager
        // call.
        Collection<String> groups = groupManager.getGroupNamesForUser(user);
        CalendarRole result = null;
        for (Permission permission : calendar.getPermissions()) {
            // A USER row matches on the user's key and a GROUP row on one of the user's group
            // names; rows of any other type never match.
            boolean matches = permission.getPermissionType() == PermissionType.USER && user.getKey().equals(permission.getEntityKey())
                    || permission.getPermissionType() == PermissionType.GROUP && groups.contains(permission.getEntityKey());
            // The first matching role is kept and only an ADMIN row can replace it, so order never
            // lowers the result: USER then ADMIN gives ADMIN, and ADMIN then USER stays ADMIN.
            // Rows without a role are skipped, and no match leaves null.
            if (matches && permission.getRole() != null && (result == null || permission.getRole() == CalendarRole.ADMIN)) {
                result = permission.getRole();
            }
        }
        return result;
    }

    /**
     * With no event-manager role set, or the USER role, any role may manage events; otherwise the
     * role must equal it.
     */
    @Override
    public boolean canManageEvents(CalendarRole role, Calendar calendar) {
        CalendarRole managerRole = calendar.getEventManagerRole();
        // Example: with event-manager role ADMIN, a USER gets false and an ADMIN gets true; a null
        // role is false whatever the setting.
        return role != null && (managerRole == null || managerRole == CalendarRole.USER || managerRole == role);
    }

    /**
     * The submitted list replaces the stored one: listed ids are updated, id-less items created,
     * and the calendar's other rows removed.
     */
    @Override
    public void updatePermissions(Calendar calendar, List<PermissionItemForm> permissions) {
        // Deletes come first: a stored row survives only if some submitted item carries its id.
        for (Permission permission : calendar.getPermissions()) {
            // The null check keeps id-less items from being unboxed into the comparison.
            if (permissions.stream().noneMatch(it -> it.getId() != null && it.getId() == permission.getID())) {
                ao.delete(permission);
            }
        }
        for (PermissionItemForm form : permissions) {
            // An id is looked up by primary key, which gives null when no row has it.
            Permission permission = form.getId() == null ? null : ao.get(Permission.class, form.getId());
            // The calendar check keeps an item from rewriting another calendar's row. An item
            // whose id is unknown or belongs to another calendar falls through both branches and
            // is neither updated nor created.
            if (permission != null && permission.getCalendar().getID() == calendar.getID()) {
                permission.setPermissionType(form.getType());
                permission.setEntityKey(form.getEntityKey());
                permission.setRole(form.getRole());
                permission.save();
            } else if (form.getId() == null) {
                ao.create(Permission.class,
                        new DBParam("CALENDAR_ID", calendar.getID()),
                        new DBParam("PERMISSION_TYPE", form.getType()),
                        new DBParam("ENTITY_KEY", form.getEntityKey()),
                        new DBParam("ROLE", form.getRole()));
            }
        }
    }

    @Override
    public void removeCalendarPermissions(Calendar calendar) {
        // One SQL delete by calendar id, without loading the rows.
        ao.deleteWithSQL(Permission.class, "CALENDAR_ID = ?", calendar.getID());
    }
}
