/*
 * Gives the types that expose a JiraFieldSchema null-safe shortcuts to its type, items, custom and
 * system values, each returning null when no schema is set.
 */
package galravio.calendar.rest.v2.jira;

public interface JiraFieldLike {
    JiraFieldSchema getSchema();

    default String getType() {
        return getSchema() != null ? getSchema().getType() : null;
    }

    default String getItemsType() {
        return getSchema() != null ? getSchema().getItems() : null;
    }

    default String getCustomType() {
        return getSchema() != null ? getSchema().getCustom() : null;
    }

    default String getSystemType() {
        return getSchema() != null ? getSchema().getSystem() : null;
    }
}
