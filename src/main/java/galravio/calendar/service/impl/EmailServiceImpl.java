/*
 * Queues HTML email notifications through Jira's MailQueue. sendNotification builds one Email to
 * the given address with a text/html MIME type, subject and body, and adds it as a
 * SingleMailQueueItem. The mail is sent later, when the queue is processed, so the method returns
 * before anything is sent.
 */
package galravio.calendar.service.impl;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.service.EmailService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailServiceImpl implements EmailService {
    private final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

    private final MailQueue mailQueue;


    @Autowired
    public EmailServiceImpl(
            @ComponentImport MailQueue mailQueue
    ) {
        this.mailQueue = mailQueue;
    }

    @Override
    public void sendNotification(String emailAddress, String subject, String body) {
        // Logs only that a message is being sent, not its address or subject.
        logger.info("sending email");
        final Email email = new Email(emailAddress);
        // The body is sent as HTML, so callers must supply markup-ready text.
        email.setMimeType("text/html");
        email.setSubject(subject);
        email.setBody(body);
        mailQueue.addItem(new SingleMailQueueItem(email));
    }
}
