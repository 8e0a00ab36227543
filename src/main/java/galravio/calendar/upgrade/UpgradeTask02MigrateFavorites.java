/*
 * Upgrade task with build number 2 that copies each QuickFilter's id, user key and active flag
 * into a new QuickFilterFavorite row, one row per filter. It makes no check for existing
 * favorites, so every run adds a full set of rows. It returns an empty message list.
 */
package galravio.calendar.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import galravio.calendar.model.QuickFilter;
import galravio.calendar.model.QuickFilterFavorite;

import java.util.Collection;
import java.util.Collections;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class UpgradeTask02MigrateFavorites implements PluginUpgradeTask {
    private final ActiveObjects ao;

    @Autowired
    public UpgradeTask02MigrateFavorites(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public int getBuildNumber() {
        return 2;
    }

    @Override
    public String getShortDescription() {
        return "migrate quick filter favorites internal model";
    }

    @Override
    public String getPluginKey() {
        return "galravio.calendar";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        for (QuickFilter quickFilter : ao.find(QuickFilter.class)) {
            // The column names given to DBParam must match the QuickFilterFavorite table, and
            // FILTER_ID holds the id of the source filter.
            ao.create(QuickFilterFavorite.class, new DBParam("FILTER_ID", quickFilter.getID()),
                    new DBParam("USER_KEY", quickFilter.getUserKey()),
                    new DBParam("ACTIVE", quickFilter.getActive()));
        }

        return Collections.emptyList();
    }
}
