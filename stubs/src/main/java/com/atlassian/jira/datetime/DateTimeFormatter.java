// Stand-in for Jira's DateTimeFormatter API: only the members the plug-in calls.
package com.atlassian.jira.datetime;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/** An immutable formatter; each with/for method returns a new formatter. */
public interface DateTimeFormatter {

    /** Formats in the user's zone and locale. */
    DateTimeFormatter forUser(ApplicationUser user);

    /** Formats in Jira's default zone. */
    DateTimeFormatter withDefaultZone();

    /** Formats in the JVM's zone. */
    DateTimeFormatter withSystemZone();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);
}
