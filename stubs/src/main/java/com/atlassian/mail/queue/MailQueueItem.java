// Stand-in for atlassian-mail's MailQueueItem: something put on the MailQueue (see SingleMailQueueItem).
package com.atlassian.mail.queue;

public interface MailQueueItem {
}
