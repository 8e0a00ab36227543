// Stands in for Jira's cloud migration assistant: its AppCloudMigrationGateway writes each
// createAppData upload to a file under <home>/migration/<transferId>/ and answers getMappingById
// from the "migrationMappings" section of the data file (namespace -> server id -> cloud id);
// migrate(...) starts a migration by calling each DiscoverableListener the plug-in exports.
package host;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostMigration implements AppCloudMigrationGateway {
    private static final Logger log = LoggerFactory.getLogger(HostMigration.class);

    private final JsonNode mappings;
    private final File folder;

    public HostMigration(HostData data, File home) {
        this.mappings = data.get("migrationMappings");
        this.folder = new File(home, "migration");
    }

    /** The folder that holds the uploads of the transfer. */
    public File folder(String transferId) {
        return new File(folder, transferId.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    @Override
    public OutputStream createAppData(String transferId, String label) {
        File dir = folder(transferId);
        dir.mkdirs();
        File file = new File(dir, label.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
        log.info("Migration {}: upload \"{}\" to {}", transferId, label, file);
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> result = new HashMap<>();
        JsonNode namespaceMappings = mappings.path(namespace);
        for (String id : ids) {
            JsonNode cloudId = namespaceMappings.get(id);
            if (cloudId != null && !cloudId.isNull()) {
                result.put(id, cloudId.asText());
            }
        }
        return result;
    }

    /** Starts the migration of the transfer: each listener exports its app's data through this gateway. */
    public File migrate(String transferId, Collection<DiscoverableListener> listeners) {
        for (DiscoverableListener listener : listeners) {
            log.info("Migration {}: {} exports {}", transferId, listener.getServerAppKey(), listener.getDataAccessScopes());
            listener.onStartAppMigration(this, transferId, new MigrationDetailsV1());
        }
        return folder(transferId);
    }
}
