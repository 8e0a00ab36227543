/*
 * Sends one notification built from recipient, subject and body strings.
 */
package galravio.calendar.service;

public interface EmailService {

    void sendNotification(String recipient, String subject, String body);
}
