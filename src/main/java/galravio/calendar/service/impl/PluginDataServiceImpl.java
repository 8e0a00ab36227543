/*
 * Reads and writes the plugin's configuration values (feature flags, export intervals, an issue
 * limit, a reminder timestamp and a set of project keys) through the platform's plugin settings
 * store. Each public accessor passes a short key name and a default to a typed private helper, and
 * the helper converts between the typed value and the stored string. A key that is missing or
 * holds an unparsable string falls back to the caller's default. Only the export-flag pair is
 * synchronized, so the lock on this instance does not order the other accessors.
 */
package galravio.calendar.service.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.ImmutableSet;

import galravio.calendar.service.PluginDataService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores every setting as a string in the global plugin settings, under keys prefixed
 * "galravio.calendar.". Each access fetches the global settings again, and no value is cached in
 * this bean.
 */
@Component
public class PluginDataServiceImpl implements PluginDataService {
    /**
     * Asked for a fresh global settings object by every helper, so values written through one call
     * are read back by the next without any shared state here.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    @Autowired
    public PluginDataServiceImpl(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    synchronized public boolean isExportEnabled() {
        return getBoolean("exportEnabled", false);
    }

    @Override
    synchronized public void setExportEnabled(boolean exportEnabled) {
        // Writes the same "true"/"false" text as setBoolean, so getBoolean reads it back
        // unchanged.
        pluginSettingsFactory.createGlobalSettings().put(createKey("exportEnabled"), String.valueOf(exportEnabled));
    }

    @Override
    public boolean isImportEnabled() {
        return getBoolean("importEnabled", false);
    }

    @Override
    public void setImportEnabled(boolean importEnabled) {
        setBoolean("importEnabled", importEnabled);
    }

    @Override
    public boolean isJsmPanelEnabled() {
        return getBoolean("jsmPanelEnabled", false);
    }

    @Override
    public void setJsmPanelEnabled(boolean jsmPanelEnabled) {
        setBoolean("jsmPanelEnabled", jsmPanelEnabled);
    }

    @Override
    public boolean isJsmMenuEnabled() {
        return getBoolean("jsmMenuEnabled", false);
    }

    @Override
    public void setJsmMenuEnabled(boolean jsmMenuEnabled) {
        setBoolean("jsmMenuEnabled", jsmMenuEnabled);
    }

    /**
     * Unlike the other flags this defaults to true, so an absent key means the whitelist is on.
     */
    @Override
    public boolean isImportWhitelistEnabled() {
        return getBoolean("importWhitelistEnabled", true);
    }

    @Override
    public void setImportWhitelistEnabled(boolean importWhitelistEnabled) {
        setBoolean("importWhitelistEnabled", importWhitelistEnabled);
    }

    @Override
    public int getBackwardExportInterval() {
        return getInteger("backwardExportInterval", 1);
    }

    @Override
    public void setBackwardExportInterval(int interval) {
        setInteger("backwardExportInterval", interval);
    }

    @Override
    public int getForwardExportInterval() {
        return getInteger("forwardExportInterval", 3);
    }

    @Override
    public void setForwardExportInterval(int interval) {
        setInteger("forwardExportInterval", interval);
    }

    /**
     * There is no fixed fallback for this key, so the caller decides what an unset value means.
     */
    @Override
    public long getLatestReminderDate(long defaultValue) {
        return getLong("latestReminderDate", defaultValue);
    }

    @Override
    public void setLatestReminderDate(long latestReminderDate) {
        setLong("latestReminderDate", latestReminderDate);
    }

    @Override
    public int getIssueLimit() {
        return getInteger("issueLimit", 1000);
    }

    @Override
    public void setIssueLimit(int issueLimit) {
        setInteger("issueLimit", issueLimit);
    }

    @Override
    public boolean isGlanceDisabled() {
        return getBoolean("glance.disabled", false);
    }

    @Override
    public void setGlanceDisabled(boolean value) {
        setBoolean("glance.disabled", value);
    }

    /**
     * The set is stored as one string joined with ";", so project keys must not contain ";" or
     * they split into several entries when read back.
     */
    @Override
    public Set<String> getGlanceDisabledProjects() {
        String value = getString("glance.disabledProjects", null);

        if (value == null) {
            return ImmutableSet.of();
        }

        // Splitting "A;B;A" yields {A, B}: duplicates collapse.
        return ImmutableSet.copyOf(value.split(";"));
    }

    @Override
    public void setGlanceDisabledProjects(Set<String> projects) {
        // An empty set removes the key instead of storing "", which would read back as a set
        // holding one empty string.
        if (projects == null || projects.size() == 0) {
            remove("glance.disabledProjects");
            return;
        }

        setString("glance.disabledProjects", String.join(";", projects));
    }

    /**
     * Only the exact text "true" gives true, so a stored "TRUE" or "yes" returns false rather than
     * the default.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get(createKey(key));

        if (value == null) {
            return defaultValue;
        }

        return "true".equals(value);
    }

    private void setBoolean(String key, boolean value) {
        pluginSettingsFactory.createGlobalSettings().put(createKey(key), String.valueOf(value));
    }

    private int getInteger(String key, int defaultValue) {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get(createKey(key));

        if (value == null) {
            return defaultValue;
        }

        // A stored value that is not an int, such as "abc" or "3000000000", returns the default
        // instead of throwing.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void setInteger(String key, int value) {
        pluginSettingsFactory.createGlobalSettings().put(createKey(key), String.valueOf(value));
    }

    private long getLong(String key, long defaultValue) {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get(createKey(key));

        if (value == null) {
            return defaultValue;
        }

        // Same fallback rule as getInteger, over the long range.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void setString(String key, String value) {
        pluginSettingsFactory.createGlobalSettings().put(createKey(key), value);
    }

    private String getString(String key, String defaultValue) {
        String value = (String) pluginSettingsFactory.createGlobalSettings().get(createKey(key));

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    private void setLong(String key, long value) {
        pluginSettingsFactory.createGlobalSettings().put(createKey(key), String.valueOf(value));
    }

    private void remove(String key) {
        pluginSettingsFactory.createGlobalSettings().remove(createKey(key));
    }

    /**
     * "issueLimit" becomes "galravio.calendar.issueLimit"; every helper goes through here, so all
     * keys share the prefix.
     */
    private String createKey(String key) {
        return "galravio.calendar." + key;
    }
}
