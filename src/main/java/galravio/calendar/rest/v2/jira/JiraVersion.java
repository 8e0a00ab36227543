package galravio.calendar.rest.v2.jira;

import com.atlassian.jira.project.version.Version;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Project version shown as an all-day calendar event: id, name, and the start and release days as
 * ISO dates (yyyy-MM-dd). A date the version does not have stays null.
 */
@XmlRootElement
public class JiraVersion {
    @XmlElement
    private Long id;
    @XmlElement
    private String name;
    @XmlElement
    private String startDate;
    @XmlElement
    private String releaseDate;

    /**
     * There is no null check on version. Dates become days in the JVM default zone, the same
     * zone the version event filter uses.
     */
    public static JiraVersion fromVersion(Version version) {
        JiraVersion result = new JiraVersion();
        result.setId(version.getId());
        result.setName(version.getName());
        result.setStartDate(formatDate(version.getStartDate()));
        result.setReleaseDate(formatDate(version.getReleaseDate()));
        return result;
    }

    private static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // getTime rather than toInstant, which java.sql.Date does not support.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate()
                .format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }
}
