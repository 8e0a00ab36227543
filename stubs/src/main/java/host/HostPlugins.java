// Part of the stand-in host: the plug-in system and event bus as the plug-in sees them, and the
// service-desk plug-in (Jira Service Management). Its API classes are always on the class path, so
// the service-desk plug-in is always installed; it is enabled when the data file has service desks
// ("serviceDesks": name, customers, agents). While enabled, its components (ServiceDeskService,
// CustomerContextService) are found through ComponentAccessor.getOSGiComponentInstanceOfType and its
// module descriptors; ServiceDeskService answers the desks whose customers or agents include the user.
// Enabling it publishes a PluginEnabledEvent, disabling it a PluginDisabledEvent.
package host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.customer.CustomerContextService;
import com.atlassian.servicedesk.api.util.NoExceptionsCallable;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.codehaus.jackson.JsonNode;

public final class HostPlugins implements PluginAccessor, EventPublisher {
    public static final String SERVICE_DESK_KEY = "com.atlassian.servicedesk";

    record Desk(String name, List<String> users) implements ServiceDesk {
    }

    /** The service-desk plug-in's components. */
    private final class ServiceDesks implements ServiceDeskService, CustomerContextService {
        @Override
        public PagedResponse<ServiceDesk> getServiceDesks(ApplicationUser user, PagedRequest pagedRequest) {
            List<ServiceDesk> visible = new ArrayList<>();
            for (Desk desk : desks) {
                if (user != null && desk.users().contains(user.getName())) {
                    visible.add(desk);
                }
            }
            List<ServiceDesk> page = visible.subList(Math.min(pagedRequest.getStart(), visible.size()),
                    Math.min(pagedRequest.getStart() + pagedRequest.getLimit(), visible.size()));
            return page::size;
        }

        @Override
        public <T> T runInCustomerContext(NoExceptionsCallable<T> callable) {
            return callable.call();
        }
    }

    private final List<Desk> desks = new ArrayList<>();
    private final ServiceDesks serviceDesks = new ServiceDesks();
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean serviceDeskEnabled;

    private final Plugin serviceDeskPlugin = new Plugin() {
        @Override
        public String getKey() {
            return SERVICE_DESK_KEY;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(Class<M> moduleClass) {
            List<ModuleDescriptor<M>> result = new ArrayList<>();
            M module = getComponent(moduleClass);
            if (module != null) {
                result.add(() -> module);
            }
            return result;
        }
    };

    public HostPlugins(HostData data) {
        for (JsonNode node : data.list("serviceDesks")) {
            List<String> users = new ArrayList<>(HostData.texts(node, "customers"));
            users.addAll(HostData.texts(node, "agents"));
            desks.add(new Desk(HostData.text(node, "name", ""), users));
        }
        serviceDeskEnabled = !desks.isEmpty();
    }

    @Override
    public Plugin getPlugin(String key) {
        return SERVICE_DESK_KEY.equals(key) ? serviceDeskPlugin : null;
    }

    /** A component of an enabled plug-in (the OSGi services), or null. */
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> type) {
        return serviceDeskEnabled && type.isInterface() && type.isInstance(serviceDesks) ? (T) serviceDesks : null;
    }

    /** Enables or disables the service-desk plug-in, as an administrator does, publishing a PluginEnabledEvent or PluginDisabledEvent. */
    public void setServiceDeskEnabled(boolean enabled) throws Exception {
        serviceDeskEnabled = enabled;
        publish(enabled ? new PluginEnabledEvent(serviceDeskPlugin) : new PluginDisabledEvent(serviceDeskPlugin));
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Hands the event to each registered @EventListener method that takes it. */
    public void publish(Object event) throws Exception {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
