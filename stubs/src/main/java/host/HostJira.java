// Part of the stand-in host: Jira's issue side (projects, issues, fields, saved filters, search).
package host;

import java.util.List;

final class HostJira {
    private HostJira() {
    }

    static void addServices(List<Object> services, HostData data, H2Database db, HostUsers users, Host.Options options, String baseUrl) {
    }
}
