// Part of the stand-in host: SAL's plug-in settings (kept in the database, as Jira keeps them),
// Jira's application properties (jira.baseurl is the host's own URL) and Jira's home folder.
package host;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public final class HostSettings implements PluginSettingsFactory, PluginSettings, ApplicationProperties, JiraHome {
    private final H2Database db;
    private final Map<String, String> properties;
    private final File home;

    public HostSettings(H2Database db, Map<String, String> properties, File home) {
        this.db = db;
        this.properties = properties;
        this.home = home;
        db.withConnection(c -> c.createStatement().execute(
                "CREATE TABLE IF NOT EXISTS HOST_PLUGIN_SETTING (SETTING_KEY VARCHAR(255) PRIMARY KEY, SETTING_VALUE CLOB)"));
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return db.withConnection(c -> {
            try (PreparedStatement st = c.prepareStatement("SELECT SETTING_VALUE FROM HOST_PLUGIN_SETTING WHERE SETTING_KEY = ?")) {
                st.setString(1, key);
                try (ResultSet rs = st.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    /** Values are kept as text, the only kind the plug-in stores. */
    @Override
    public Object put(String key, Object value) {
        Object old = get(key);
        if (value == null) {
            remove(key);
            return old;
        }
        db.withConnection(c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "MERGE INTO HOST_PLUGIN_SETTING (SETTING_KEY, SETTING_VALUE) KEY (SETTING_KEY) VALUES (?, ?)")) {
                st.setString(1, key);
                // Every non-null value is stored as its toString text and read back as a String,
                // unlike SAL's PluginSettings, which keeps String, List, Map and Properties values
                // as those types and throws IllegalArgumentException for any other type.
                st.setString(2, value.toString());
                return st.executeUpdate();
            }
        });
        return old;
    }

    @Override
    public Object remove(String key) {
        Object old = get(key);
        db.withConnection(c -> {
            try (PreparedStatement st = c.prepareStatement("DELETE FROM HOST_PLUGIN_SETTING WHERE SETTING_KEY = ?")) {
                st.setString(1, key);
                return st.executeUpdate();
            }
        });
        return old;
    }

    @Override
    public String getString(String key) {
        return properties.get(key);
    }

    @Override
    public File getHome() {
        return home;
    }
}
