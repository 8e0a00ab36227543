// Stand-in for Jira's ComponentAccessor: static access to the host's components. The host hands
// it a Worker at start (initialiseWorker); before that every lookup fails.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

public final class ComponentAccessor {

    /** Finds the host's component of a type. */
    public interface Worker {

        /** The component of this type, or null when there is none. */
        <T> T getComponent(Class<T> componentClass);

        /** A component that an enabled plug-in offers as an OSGi service, or null. */
        default <T> T getOSGiComponent(Class<T> componentClass) {
            return getComponent(componentClass);
        }
    }

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(Worker componentWorker) {
        worker = componentWorker;
    }

    /** The component of this type, or null when there is none. */
    public static <T> T getComponent(Class<T> componentClass) {
        Worker current = worker;
        if (current == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return current.getComponent(componentClass);
    }

    /** The OSGi service of this type that an enabled plug-in offers, or null. */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        Worker current = worker;
        if (current == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return current.getOSGiComponent(componentClass);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }
}
