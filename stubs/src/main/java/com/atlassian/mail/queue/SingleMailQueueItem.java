// Stand-in for atlassian-mail's SingleMailQueueItem: a queue item carrying one Email.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "SingleMailQueueItem[" + email + "]";
    }
}
