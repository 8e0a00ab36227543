/*
 * Holds one user's settings for a Calendar: display name, color, an enabled flag, and Google sync
 * settings with the time of the last sync. No column is marked non-null.
 */
package galravio.calendar.model;

import java.util.Date;

import net.java.ao.Entity;

public interface UserCalendar extends Entity {
    String getUserKey();

    void setUserKey(String key);

    Calendar getCalendar();

    void setCalendar(Calendar value);

    String getName();

    void setName(String name);

    String getColor();

    void setColor(String color);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isGoogleSyncEnabled();

    void setGoogleSyncEnabled(boolean value);

    String getGoogleCalendarId();

    void setGoogleCalendarId(String value);

    /**
     * A java.util.Date, unlike the Long time columns used elsewhere in the model.
     */
    Date getLastGoogleSynced();

    void setLastGoogleSynced(Date value);
}
