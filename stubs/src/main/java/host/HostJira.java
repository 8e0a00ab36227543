// Part of the stand-in host: Jira's issue side (projects, issues, fields, saved filters, search).
// Registers the in-memory services read from the data file: HostProjects (projects, versions,
// project permissions, avatars), HostConstants (issue types, priorities, statuses, resolutions),
// HostFields (system and custom fields, layouts, screens, number display), HostIssues
// (IssueService), HostSearch (JQL search and saved filters) and HostDateTimeFormatter.
package host;

import java.util.List;

final class HostJira {
    private HostJira() {
    }

    static void addServices(List<Object> services, HostData data, H2Database db, HostUsers users, Host.Options options, String baseUrl) {
        HostProjects projects = new HostProjects(data, users, baseUrl);
        HostConstants constants = new HostConstants(data);
        HostFields fields = new HostFields(data, users);
        HostIssues issues = new HostIssues(data, users, projects, constants, fields);
        services.add(projects);
        services.add(constants);
        services.add(fields);
        services.add(issues);
        services.add(new HostSearch(data, users, projects, constants, fields, issues));
        services.add(new HostDateTimeFormatter(users));
    }
}
