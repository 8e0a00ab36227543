package galravio.calendar.dto.migration.event;

/**
 * One issue linked to a migrated event, referenced by its issue ID as text so it can be replaced
 * by the destination ID.
 */
public class MigrationEventJiraIssueItemForm {
    private String issueId;

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public MigrationEventJiraIssueItemForm(String issueId) {
        this.issueId = issueId;
    }

    public MigrationEventJiraIssueItemForm() {
    }
}
