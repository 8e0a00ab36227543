/*
 * Spring builds this bean, and afterPropertiesSet first tries to build a JsmHelperImpl from the
 * service desk plugin and only then registers with the event publisher. From then on, enable and
 * disable events for that plugin key rebuild or clear the single delegate field, and get() reads
 * that field on whatever thread calls it. destroy() unregisters the bean so that events stop
 * arriving. Callers must treat each get() result as a snapshot, because the delegate can change
 * between two calls.
 */
package galravio.calendar.jsm;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.customer.CustomerContextService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exposes a JsmHelper only while the service desk plugin and its services can be found; otherwise
 * get() is empty. The delegate is rebuilt each time that plugin is enabled, and dropped when it
 * is disabled.
 */
@Component
public class DelegatingJsmHelper implements InitializingBean, DisposableBean, JsmHelperFactory {

    private static final String JSM_KEY = "com.atlassian.servicedesk";

    private final Logger logger = LoggerFactory.getLogger(DelegatingJsmHelper.class);
    private final EventPublisher eventPublisher;
    private final PluginAccessor pluginAccessor;
    /**
     * Volatile because event-listener threads write it while callers of get() read it; null means
     * no helper is available.
     */
    private volatile JsmHelper delegate;

    @Autowired
    public DelegatingJsmHelper(@ComponentImport EventPublisher eventPublisher,
                               @ComponentImport PluginAccessor pluginAccessor) {
        this.eventPublisher = eventPublisher;
        this.pluginAccessor = pluginAccessor;
    }

    @EventListener
    public void onEvent(PluginEnabledEvent pluginEnabledEvent) {
        Plugin plugin = pluginEnabledEvent.getPlugin();
        // Events for every plugin arrive here, so only the service desk key triggers a rebuild.
        if (JSM_KEY.equals(plugin.getKey())) {
            logger.info("updating jsw helper delegate");
            createDelegate(plugin);
        }
    }

    @EventListener
    public void onEvent(PluginDisabledEvent pluginDisabledEvent) {
        if (JSM_KEY.equals(pluginDisabledEvent.getPlugin().getKey())) {
            // Once the field is cleared, get() returns an empty Optional until the plugin is
            // enabled again.
            delegate = null;
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        logger.info("JSW helper destroyed");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        createDelegate(pluginAccessor.getPlugin(JSM_KEY));
        eventPublisher.register(this);
    }


    private void createDelegate(Plugin plugin) {
        try {
            // checking class existence first
            Class.forName("com.atlassian.servicedesk.api.ServiceDeskService");
            logger.info("Creating JSM helper");
            CustomerContextService customerContextService = getPluginComponent(plugin, CustomerContextService.class);
            ServiceDeskService serviceDeskService = getPluginComponent(plugin, ServiceDeskService.class);

            // Both services are required; if either one is missing, only a warning is logged and
            // the delegate field keeps its prior value, which may be an older helper or null.
            if (customerContextService != null && serviceDeskService != null) {
                delegate = new JsmHelperImpl(customerContextService, serviceDeskService);
            } else {
                logger.warn("JSM modules not available");
            }
        } catch (ClassNotFoundException | TypeNotPresentException e) {
            logger.info("Creating JSW stub helper");
            // Reached when the service desk API class cannot be loaded, so get() reports no
            // helper.
            delegate = null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T getPluginComponent(Plugin plugin, Class<T> componentClass) {
        // Looks in the OSGi service registry first; if nothing is found there, it falls back to
        // the plugin's own module descriptors of that class and takes the first one, and otherwise
        // returns null.
        T component = ComponentAccessor.getOSGiComponentInstanceOfType(componentClass);
        if (component == null) {
            List<ModuleDescriptor<T>> modules
                    = plugin.getModuleDescriptorsByModuleClass(componentClass);
            if (modules.size() > 0) {
                component = modules.get(0).getModule();
            }
        }
        return component;
    }

    @Override
    public Optional<JsmHelper> get() {
        return Optional.ofNullable(delegate);
    }

}
