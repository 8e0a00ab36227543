// Stand-in for atlassian-event's EventPublisher API: only the members the plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {
    /** Registers the object's @EventListener methods. */
    void register(Object listener);

    void unregister(Object listener);
}
