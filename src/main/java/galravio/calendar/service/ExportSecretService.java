/*
 * Declares calendar export: fetching events by export id and secret, per-user secret info and
 * management, a paged listing of exports, and global settings. The settings cover whether export
 * is enabled and its backward and forward periods. Secret and field changes carry @Transactional.
 * The settings setters take the acting user, while their getters take none.
 */
package galravio.calendar.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.GetException;
import com.atlassian.jira.user.ApplicationUser;

import galravio.calendar.dto.ExportResult;
import galravio.calendar.dto.Page;
import galravio.calendar.dto.secret.ExportDto;
import galravio.calendar.dto.secret.ExportSecretInfo;

import java.util.Set;

public interface ExportSecretService {

    /**
     * Takes no ApplicationUser, so the id and the secret string are the only inputs that select
     * what is returned.
     */
    ExportResult getEvents(int id, String secret) throws Exception;

    ExportSecretInfo getInfo(ApplicationUser user, int id) throws GetException;

    @Transactional
    void deleteSecret(ApplicationUser user, int id) throws GetException;

    @Transactional
    ExportSecretInfo refreshSecret(ApplicationUser user, int id) throws GetException;

    @Transactional
    ExportSecretInfo overrideFields(ApplicationUser user, int id, Set<String> fields) throws GetException;

    @Transactional
    ExportSecretInfo resetFields(ApplicationUser user, int id) throws GetException;

    /**
     * Overload of deleteSecret that also takes the owner's user key.
     */
    @Transactional
    void deleteSecret(ApplicationUser user, int id, String userKey) throws GetException;

    Page<ExportDto> getAllExports(ApplicationUser user, int page, Integer calendarId, String userKey);

    boolean isExportEnabled();

    void setExportEnabled(ApplicationUser user, boolean enabled);

    int getBackwardPeriod();

    void setBackwardPeriod(ApplicationUser user, int value);

    int getForwardPeriod();

    void setForwardPeriod(ApplicationUser user, int value);
}
