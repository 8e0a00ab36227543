// Part of the stand-in host: atlassian-mail's MailQueue. Nothing is sent: each e-mail is kept in
// memory, written as a file to <home>/mail and named in the log.
package host;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostMail implements MailQueue {
    private static final Logger log = LoggerFactory.getLogger(HostMail.class);

    private final File folder;
    private final List<Email> mails = new ArrayList<>();

    public HostMail(File home) {
        this.folder = new File(home, "mail");
    }

    @Override
    public synchronized void addItem(MailQueueItem item) {
        Email email = ((SingleMailQueueItem) item).getEmail();
        mails.add(email);
        folder.mkdirs();
        File file = new File(folder, String.format("%05d-%s.eml", mails.size(), email.getTo()));
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject() + "\nContent-Type: "
                + email.getMimeType() + "; charset=UTF-8\n\n" + email.getBody();
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info("Mail to {}: {} ({})", email.getTo(), email.getSubject(), file);
    }

    /** The e-mails queued so far, oldest first. */
    public synchronized List<Email> getMails() {
        return new ArrayList<>(mails);
    }
}
