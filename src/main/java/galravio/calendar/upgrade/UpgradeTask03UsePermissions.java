/*
 * Upgrade task with build number 3 that grants the plugin's use global permission to every group
 * in any application role and to every group holding Jira's administer permission. Group names go
 * into one set first, so each group is granted once. Unlike task 1, a failure for one group is
 * logged as a warning and the loop continues with the others. If the use permission type is not
 * registered, an error is logged and nothing is granted, and the result is always an empty message
 * list.
 */
package galravio.calendar.upgrade;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import galravio.calendar.service.PermissionService;

import io.atlassian.fugue.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class UpgradeTask03UsePermissions implements PluginUpgradeTask {
    private final Logger logger = LoggerFactory.getLogger(UpgradeTask03UsePermissions.class);

    private final GlobalPermissionManager globalPermissionManager;
    private final ApplicationRoleManager applicationRoleManager;

    @Autowired
    public UpgradeTask03UsePermissions(@ComponentImport GlobalPermissionManager globalPermissionManager,
                                    @ComponentImport ApplicationRoleManager applicationRoleManager) {
        this.globalPermissionManager = globalPermissionManager;
        this.applicationRoleManager = applicationRoleManager;
    }

    @Override
    public int getBuildNumber() {
        // Number 3 runs this task after the export permission task and the favorites migration.
        return 3;
    }

    @Override
    public String getShortDescription() {
        return "Populates calendar use permission role";
    }

    @Override
    public Collection<Message> doUpgrade() {
        Set<String> groupsToAdd = new HashSet<>();

        Set<ApplicationRole> roles = applicationRoleManager.getRoles();

        for (ApplicationRole role : roles) {
            groupsToAdd.addAll(role.getGroups().stream().map(Group::getName)
                    .collect(Collectors.toList()));
        }

        Option<GlobalPermissionType> administerPermission = globalPermissionManager.getGlobalPermission(GlobalPermissionKey.ADMINISTER);
        // Administrator groups are added only when the administer permission type is found.
        if (administerPermission != null && !administerPermission.isEmpty()) {
            groupsToAdd.addAll(globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.ADMINISTER));
        }

        Option<GlobalPermissionType> globalPermission = globalPermissionManager.getGlobalPermission(PermissionService.USE);

        if (globalPermission != null && !globalPermission.isEmpty()) {
            for(String group: groupsToAdd) {
                // Catching per group keeps one failed grant from stopping the rest. Only the group
                // name is logged, not the exception.
                try {
                    globalPermissionManager.addPermission(globalPermission.get(), group);
                } catch (Exception e) {
                    logger.warn("unable to create permission for {}", group);
                }
            }
        } else {
            logger.error("Global permission doesn't exist");
        }

        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return "galravio.calendar";
    }
}
