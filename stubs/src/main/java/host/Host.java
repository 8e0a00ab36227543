// The stand-in host: does what Jira does with the plug-in's descriptor. It opens H2, creates the
// entities' tables, builds a Spring context that scans galravio.calendar with the host services
// as beans, runs the plug-in's upgrade tasks once in build order, calls LifecycleAware.onStart and
// serves the REST resources (Jersey 1, Jackson 1) on a localhost port with Jetty. HTTP Basic names
// the user (the stand-in sign-in: the password is not checked); a request without it is anonymous.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public final class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static final String UPGRADE_SETTING = "host.upgrade.build.";

    /** Where and on what the host runs. */
    public static final class Options {
        public int port = 8090;
        public String dataFile;
        public String jdbcUrl = "jdbc:h2:file:./target/host/db;DB_CLOSE_DELAY=-1";
        public File home = new File("target/host/home");
        /** A transfer id: once started, run a cloud migration of it (uploads under home/migration/). */
        public String migrate;
    }

    private final Descriptor descriptor;
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final HostScheduler scheduler = new HostScheduler();
    private final HostUsers users;
    private final Server server;
    private final String baseUrl;

    private Host(Options options) throws Exception {
        descriptor = Descriptor.read();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(options.port);
        server.addConnector(connector);
        connector.open();
        baseUrl = "http://localhost:" + connector.getLocalPort();

        HostData data = HostData.load(options.dataFile);
        H2Database db = new H2Database(options.jdbcUrl);
        users = new HostUsers(data);
        options.home.mkdirs();
        Map<String, String> properties = new HashMap<>();
        properties.put("jira.baseurl", baseUrl);

        List<Object> services = new ArrayList<>();
        ActiveObjectsOnH2 ao = new ActiveObjectsOnH2(db, descriptor.entities);
        HostSettings settings = new HostSettings(db, properties, options.home);
        services.add(ao);
        services.add(new DatabaseAccessorOnH2(db));
        services.add(users);
        services.add(new HostPermissions(db, users, data, descriptor.globalPermissions));
        services.add(settings);
        services.add(new HostI18n(descriptor.i18nBundle));
        services.add(new HostLicense());
        services.add(scheduler);
        HostPlugins plugins = new HostPlugins(data);
        services.add(plugins);
        services.add(new HostCaches());
        services.add(new HostMail(options.home));
        services.add(new HostTemplates());
        services.add(new HostMigration(data, options.home));
        HostJira.addServices(services, data, db, users, options, baseUrl);

        ConfigurableListableBeanFactory beans = context.getBeanFactory();
        for (Object service : services) {
            beans.registerSingleton(service.getClass().getName(), service);
        }
        // Other plug-ins' components come from HostPlugins, since no OSGi framework runs here,
        // whereas Jira's ComponentAccessor looks them up in the OSGi service registry.
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            @Override
            public <T> T getComponent(Class<T> type) {
                return context.getBeanProvider(type).getIfAvailable();
            }

            @Override
            public <T> T getOSGiComponent(Class<T> type) {
                return plugins.getComponent(type);
            }
        });
        context.scan(descriptor.key);
        context.refresh();

        runUpgradeTasks(settings);
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
        scheduler.start();

        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new SignInFilter(users)), "/*", null);
        ServletHolder rest = new ServletHolder(new ServletContainer(restConfig()));
        handler.addServlet(rest, "/rest" + descriptor.restPath + "/" + descriptor.restVersion + "/*");
        handler.addServlet(rest, "/rest" + descriptor.restPath + "/latest/*");
        HostPages.addTo(handler, descriptor, context);
        server.setHandler(handler);
        server.start();
        log.info("Host serves {} on {}", descriptor.key, baseUrl);
        if (options.migrate != null) {
            log.info("Migration {} uploaded to {}", options.migrate, migrate(options.migrate));
        }
    }

    public static Host start(Options options) throws Exception {
        return new Host(options);
    }

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": options.port = Integer.parseInt(args[i + 1]); break;
                case "--data": options.dataFile = args[i + 1]; break;
                case "--db": options.jdbcUrl = args[i + 1]; break;
                case "--home": options.home = new File(args[i + 1]); break;
                case "--migrate": options.migrate = args[i + 1]; break;
                case "--google": GoogleReplacement.start(Integer.parseInt(args[i + 1])).useForSync(); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        try {
            start(options).server.join();
        } catch (Exception e) {
            log.error("The host did not start", e);
            System.exit(1);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Starts a cloud migration: each DiscoverableListener bean exports through the stand-in gateway. Answers the uploads' folder. */
    public File migrate(String transferId) {
        return bean(HostMigration.class).migrate(transferId, context.getBeansOfType(DiscoverableListener.class).values());
    }

    public HostScheduler getScheduler() {
        return scheduler;
    }

    public HostUsers getUsers() {
        return users;
    }

    public void stop() throws Exception {
        scheduler.stop();
        server.stop();
        context.close();
    }

    private void runUpgradeTasks(HostSettings settings) {
        String key = UPGRADE_SETTING + descriptor.key;
        int done = settings.get(key) == null ? 0 : Integer.parseInt((String) settings.get(key));
        List<PluginUpgradeTask> tasks = new ArrayList<>(context.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (task.getPluginKey().equals(descriptor.key) && task.getBuildNumber() > done) {
                log.info("Upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
                try {
                    task.doUpgrade();
                } catch (Exception e) {
                    throw new IllegalStateException("Upgrade task " + task.getBuildNumber() + " failed", e);
                }
                done = task.getBuildNumber();
                settings.put(key, String.valueOf(done));
            }
        }
    }

    /** Resources of the descriptor's REST packages, created by Spring, and their providers. */
    private ResourceConfig restConfig() throws Exception {
        DefaultResourceConfig config = new DefaultResourceConfig();
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        for (String restPackage : descriptor.restPackages) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            for (BeanDefinition definition : scanner.findCandidateComponents(restPackage)) {
                Class<?> type = Class.forName(definition.getBeanClassName());
                Object bean = context.getBeanProvider(type).getIfAvailable();
                config.getSingletons().add(bean != null ? bean
                        : factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
            }
        }
        // JSON as JAXB binds it: annotated fields and getter/setter pairs, not lone getters.
        JacksonJaxbJsonProvider json = new JacksonJaxbJsonProvider();
        json.setMapper(new ObjectMapper().setAnnotationIntrospector(AnnotationIntrospector.pair(
                new JacksonAnnotationIntrospector(), new JaxbAnnotationIntrospector()))
                .configure(SerializationConfig.Feature.REQUIRE_SETTERS_FOR_GETTERS, true));
        config.getSingletons().add(json);
        config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, new AnonymousFilterFactory(users));
        return config;
    }
}
