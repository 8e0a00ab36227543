/*
 * Declares plugin-wide settings as paired getters and setters. They cover the export, import and
 * import-whitelist flags, the JSM panel and menu flags, the export intervals, an issue limit, the
 * glance switches and the latest reminder time.
 */
package galravio.calendar.service;

import java.util.Set;

public interface PluginDataService {

    boolean isExportEnabled();

    void setExportEnabled(boolean enabled);

    boolean isImportEnabled();

    void setImportEnabled(boolean enabled);

    boolean isJsmPanelEnabled();

    void setJsmPanelEnabled(boolean enabled);

    boolean isJsmMenuEnabled();

    void setJsmMenuEnabled(boolean enabled);

    boolean isImportWhitelistEnabled();

    void setImportWhitelistEnabled(boolean enabled);

    int getBackwardExportInterval();

    void setBackwardExportInterval(int interval);

    int getForwardExportInterval();

    void setForwardExportInterval(int interval);

    /**
     * The caller supplies defaultDate as the fallback. ReminderScheduler passes its own start time
     * here and stores epoch milliseconds back through setLatestReminderDate.
     */
    long getLatestReminderDate(long defaultDate);

    void setLatestReminderDate(long value);

    int getIssueLimit();

    void setIssueLimit(int value);

    boolean isGlanceDisabled();

    void setGlanceDisabled(boolean disabled);

    Set<String> getGlanceDisabledProjects();

    void setGlanceDisabledProjects(Set<String> projects);
}
