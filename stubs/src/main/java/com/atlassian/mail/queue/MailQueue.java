// Stand-in for atlassian-mail's MailQueue API: only the members the plug-in calls.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
