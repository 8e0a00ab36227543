// Part of the stand-in host: Jira's projects from the data file, with their versions and
// components, served as ProjectManager, ProjectService, VersionService, PermissionManager and
// AvatarService. A project grants each project permission (BROWSE_PROJECTS, EDIT_ISSUES...) to
// the groups its "permissions" section lists. Avatar URLs are under the base URL.
package host;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public final class HostProjects implements ProjectManager, ProjectService, VersionService, PermissionManager, AvatarService {
    record HostVersion(Long id, String name, Date startDate, Date releaseDate) implements Version {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Date getStartDate() {
            return startDate;
        }

        @Override
        public Date getReleaseDate() {
            return releaseDate;
        }
    }

    record HostComponent(Long id, String name) implements ProjectComponent {
        @Override
        public String getName() {
            return name;
        }
    }

    record HostProject(Long id, String key, String name, Map<String, List<String>> permissions,
                       List<HostVersion> versions, List<HostComponent> components) implements Project {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    private final HostUsers users;
    private final String baseUrl;
    final Map<Long, HostProject> projects = new LinkedHashMap<>();

    HostProjects(HostData data, HostUsers users, String baseUrl) {
        this.users = users;
        this.baseUrl = baseUrl;
        for (JsonNode node : data.list("projects")) {
            Map<String, List<String>> permissions = new LinkedHashMap<>();
            node.path("permissions").getFieldNames().forEachRemaining(key ->
                    permissions.put(key, HostData.texts(node.path("permissions"), key)));
            List<HostVersion> versions = new ArrayList<>();
            node.path("versions").forEach(it -> versions.add(new HostVersion(it.get("id").asLong(), it.get("name").asText(),
                    day(HostData.text(it, "startDate", null)), day(HostData.text(it, "releaseDate", null)))));
            List<HostComponent> components = new ArrayList<>();
            node.path("components").forEach(it -> components.add(new HostComponent(it.get("id").asLong(), it.get("name").asText())));
            HostProject project = new HostProject(node.get("id").asLong(), node.get("key").asText(), node.get("name").asText(),
                    permissions, versions, components);
            projects.put(project.id(), project);
        }
    }

    /** A date of the data file ("yyyy-MM-dd") as Jira keeps dates: midnight in the JVM's zone. */
    static Date day(String text) {
        return text == null ? null : Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The project whose id, key or name is the text, or null. */
    HostProject find(String text) {
        for (HostProject project : projects.values()) {
            if (String.valueOf(project.id()).equals(text) || project.key().equalsIgnoreCase(text) || project.name().equalsIgnoreCase(text)) {
                return project;
            }
        }
        return null;
    }

    boolean canBrowse(Project project, ApplicationUser user) {
        return hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user, false);
    }

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user, boolean issueCreation) {
        HostProject hostProject = project == null ? null : projects.get(project.getId());
        if (hostProject == null || user == null || !user.isActive()) {
            return false;
        }
        Collection<String> groups = users.getGroupNamesForUser(user);
        // Only the groups that the data file lists under the permission key count here. Jira
        // resolves project permissions through the project's permission scheme, which can also
        // grant them to project roles, single users, the reporter or assignee, or anyone. So in
        // Jira a null or anonymous user can hold a permission, but here never.
        return hostProject.permissions().getOrDefault(permissionKey.permissionKey(), List.of()).stream().anyMatch(groups::contains);
    }

    @Override
    public GetProjectResult getProjectById(ApplicationUser user, Long id) {
        Project project = getProjectObj(id);
        if (project == null || !canBrowse(project, user)) {
            SimpleErrorCollection errors = new SimpleErrorCollection();
            errors.addErrorMessage("No project could be found with id '" + id + "'.");
            return new GetProjectResult(null, errors);
        }
        return new GetProjectResult(project, null);
    }

    @Override
    public VersionsResult getVersionsByProject(ApplicationUser user, Project project) {
        HostProject hostProject = project == null ? null : projects.get(project.getId());
        if (hostProject == null || !canBrowse(hostProject, user)) {
            SimpleErrorCollection errors = new SimpleErrorCollection();
            errors.addErrorMessage("The project does not exist or you have no permission to browse it.");
            return new VersionsResult(List.of(), errors);
        }
        return new VersionsResult(new ArrayList<>(hostProject.versions()), null);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        String owner = avatarUser == null ? "" : URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8);
        return URI.create(baseUrl + "/secure/useravatar?size=" + sizeName(size) + "&ownerId=" + owner);
    }

    @Override
    public URI getProjectAvatarURL(Project project, Avatar.Size size) {
        return URI.create(baseUrl + "/secure/projectavatar?size=" + sizeName(size) + "&pid=" + project.getId());
    }

    private static String sizeName(Avatar.Size size) {
        return (size == null ? Avatar.Size.LARGE : size).name().toLowerCase(Locale.ROOT);
    }
}
