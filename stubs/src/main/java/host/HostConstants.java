// Part of the stand-in host: Jira's issue constants from the data file (issue types, priorities,
// statuses with their categories, resolutions), served as StatusService, PriorityManager and
// IssueTypeService. Each is found by id or, case-insensitively, by name.
package host;

import com.atlassian.jira.bc.config.StatusService;
import com.atlassian.jira.config.IssueTypeService;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public final class HostConstants implements StatusService, PriorityManager, IssueTypeService {
    /** An issue type, priority or resolution: id, name, icon. */
    record Constant(String id, String name, String iconUrl) implements IssueType, Priority {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getNameTranslation() {
            // Gives the data file's name as it is, with no translation; Jira returns the name
            // translated for the user's locale.
            return name;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    record Category(Long id, String key, String name, String color) implements StatusCategory {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getTranslatedName() {
            // As with the other constants, this gives the data file's name untranslated, where
            // Jira translates the category name.
            return name;
        }

        @Override
        public String getColorName() {
            return color;
        }
    }

    record HostStatus(String id, String name, Category category) implements Status {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getNameTranslation() {
            // The status name is also returned untranslated, unlike Jira's getNameTranslation.
            return name;
        }

        @Override
        public StatusCategory getStatusCategory() {
            return category;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final List<Constant> issueTypes = new ArrayList<>();
    /** In the data file's order, highest first. */
    final List<Constant> priorities = new ArrayList<>();
    final List<Constant> resolutions = new ArrayList<>();
    final List<HostStatus> statuses = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();

    HostConstants(HostData data) {
        data.list("issueTypes").forEach(node -> issueTypes.add(constant(node)));
        data.list("priorities").forEach(node -> priorities.add(constant(node)));
        data.list("resolutions").forEach(node -> resolutions.add(constant(node)));
        Map<String, Category> byKey = new LinkedHashMap<>();
        for (JsonNode node : data.list("statusCategories")) {
            Category category = new Category(node.get("id").asLong(), node.get("key").asText(),
                    node.get("name").asText(), HostData.text(node, "color", "blue-gray"));
            categories.add(category);
            byKey.put(category.key(), category);
        }
        for (JsonNode node : data.list("statuses")) {
            // A status with no "category" in the data file is placed in the category keyed "new".
            // When no category has that key, byKey gives null, so the status's getStatusCategory
            // returns null, unlike Jira, where every status has a category.
            statuses.add(new HostStatus(node.get("id").asText(), node.get("name").asText(),
                    byKey.get(HostData.text(node, "category", "new"))));
        }
    }

    private static Constant constant(JsonNode node) {
        return new Constant(node.get("id").asText(), node.get("name").asText(), HostData.text(node, "iconUrl", null));
    }

    /** The issue type, priority or resolution whose id or name is the text, or null. */
    static Constant find(List<Constant> list, String text) {
        return list.stream().filter(it -> it.id().equals(text) || it.name().equalsIgnoreCase(text)).findFirst().orElse(null);
    }

    /** The status whose id or name is the text, or null. */
    HostStatus status(String text) {
        return statuses.stream().filter(it -> it.id().equals(text) || it.name().equalsIgnoreCase(text)).findFirst().orElse(null);
    }

    @Override
    public Status getStatusById(ApplicationUser user, String id) {
        return statuses.stream().filter(it -> it.id().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Priority getPriority(String id) {
        return priorities.stream().filter(it -> it.id().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Option<IssueType> getIssueType(ApplicationUser user, String id) {
        return Option.option(issueTypes.stream().filter(it -> it.id().equals(id)).findFirst().orElse(null));
    }
}
