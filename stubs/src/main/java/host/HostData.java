// Part of the stand-in host: Jira's data (users, groups, application roles, global permission
// grants, saved filters, projects, issues...) read once at start from a JSON file. Each host
// service reads its own section of the tree.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public final class HostData {
    public static final String DEFAULT = "/host/jira-data.json";

    private final JsonNode root;

    private HostData(JsonNode root) {
        this.root = root;
    }

    /** A file path, or null for the default data on the class path. */
    public static HostData load(String path) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        if (path != null) {
            return new HostData(mapper.readTree(new File(path)));
        }
        try (InputStream in = HostData.class.getResourceAsStream(DEFAULT)) {
            return new HostData(mapper.readTree(in));
        }
    }

    /** The array under the name, or an empty list. */
    public List<JsonNode> list(String name) {
        List<JsonNode> result = new ArrayList<>();
        JsonNode node = root.path(name);
        node.forEach(result::add);
        return result;
    }

    public JsonNode get(String name) {
        return root.path(name);
    }

    public static String text(JsonNode node, String field, String fallback) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? fallback : value.asText();
    }

    public static List<String> texts(JsonNode node, String field) {
        List<String> result = new ArrayList<>();
        node.path(field).forEach(it -> result.add(it.asText()));
        return result;
    }
}
