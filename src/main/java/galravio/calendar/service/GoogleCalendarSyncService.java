/*
 * Declares Google Calendar sync: building an authorization URL and exchanging a code per user,
 * enabling or disabling sync per calendar, and running sync() with no arguments. It also checks
 * for credentials and client secrets, and reads or replaces the client secrets.
 */
package galravio.calendar.service;

import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.google.GoogleClientSecretFileDto;

import java.io.IOException;

public interface GoogleCalendarSyncService {

    String getAuthorizationUrl();

    void authorizeCode(ApplicationUser user, String securityCode) throws Exception;

    void enableSync(int calendarId, ApplicationUser user, boolean forceCreate) throws Exception;

    void disableSync(int calendarId, ApplicationUser user);

    void sync() throws Exception;

    boolean hasCredential(ApplicationUser user);

    boolean hasValidClientSecrets();

    GoogleClientSecretFileDto getClientSecrets() throws IOException;

    GoogleClientSecretFileDto updateClientSecrets(GoogleClientSecretFileDto model) throws Exception;

    void deleteGoogleToken(ApplicationUser user) throws Exception;
}
