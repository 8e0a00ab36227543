// Part of the stand-in host: Jira's pages as far as the plug-in has them. The descriptor's web actions
// (<action name="class" alias="A"> with <view name="result">template</view>) answer /secure/A.jspa
// (and /secure/admin/A.jspa): the action is created by Spring, run as JiraWebActionSupport runs it
// (execute() names the view; a SecurityException refuses the page) and its view is rendered with
// Velocity with the action as $action. The descriptor's web items and panels are shown when all
// their conditions pass for the signed-in user: the top navigation bar's items on every page, the
// issue panels on a plain issue page /browse/<issue key>, the service-desk portal's items and panels
// on /servicedesk/customer/portals. /secure/ and the portal ask an anonymous visitor to sign in.
package host;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

final class HostPages extends HttpServlet {
    static final String TOP_NAVIGATION = "system.top.navigation.bar";
    static final String ISSUE_PANELS = "atl.jira.view.issue.right.context";
    static final String PORTAL = "servicedesk.portal.";

    private final Descriptor descriptor;
    private final ApplicationContext context;

    private HostPages(Descriptor descriptor, ApplicationContext context) {
        this.descriptor = descriptor;
        this.context = context;
    }

    static void addTo(ServletContextHandler handler, Descriptor descriptor, ApplicationContext context) {
        ServletHolder pages = new ServletHolder(new HostPages(descriptor, context));
        handler.addServlet(pages, "/secure/*");
        handler.addServlet(pages, "/browse/*");
        handler.addServlet(pages, "/servicedesk/customer/portals");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ApplicationUser user = context.getBean(JiraAuthenticationContext.class).getLoggedInUser();
        String path = request.getRequestURI();
        try {
            if (user == null && !path.startsWith("/browse/")) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in to see this page");
            } else if (path.startsWith("/browse/")) {
                issuePage(request, response, user, path.substring("/browse/".length()));
            } else if (path.startsWith("/servicedesk/")) {
                page(request, response, user, "Help Center", fragments(PORTAL, request, user, Map.of()));
            } else if (path.endsWith(".jspa")) {
                actionPage(request, response, user, path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length()));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (SecurityException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        } catch (Exception e) {
            log("Page " + path + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    private void actionPage(HttpServletRequest request, HttpServletResponse response, ApplicationUser user, String alias) throws Exception {
        Optional<Element> action = descriptor.webActions.stream().filter(it -> alias.equals(it.getAttribute("alias"))).findFirst();
        if (action.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + alias);
            return;
        }
        Class<?> type = Class.forName(action.get().getAttribute("name"));
        SupportedMethods methods = type.getMethod("execute").getAnnotation(SupportedMethods.class);
        methods = methods != null ? methods : type.getAnnotation(SupportedMethods.class);
        if (methods != null && Arrays.stream(methods.value()).noneMatch(it -> it.name().equals(request.getMethod()))) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        JiraWebActionSupport bean = (JiraWebActionSupport) context.getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        // Unlike Jira, where WebWork copies the request parameters onto the action's setters
        // before execute() runs, no request parameters are bound here, so the action sees only
        // what Spring gave its constructor.
        String result = bean.execute();
        Element view = Descriptor.elements(action.get(), "view").stream()
                .filter(it -> result.equals(it.getAttribute("name"))).findFirst()
                .orElseThrow(() -> new IllegalStateException("Action " + alias + " has no view " + result));
        page(request, response, user, alias, render(view.getTextContent().trim(), Map.of("action", bean)));
    }

    private void issuePage(HttpServletRequest request, HttpServletResponse response, ApplicationUser user, String key) throws Exception {
        Issue issue = context.getBean(IssueService.class).getIssue(user, key).getIssue();
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue " + key);
            return;
        }
        String heading = "<h1>" + escape(issue.getKey()) + " " + escape(issue.getSummary()) + "</h1>\n";
        page(request, response, user, issue.getKey(), heading + fragments(ISSUE_PANELS, request, user, Map.of("issue", issue)));
    }

    private void page(HttpServletRequest request, HttpServletResponse response, ApplicationUser user, String title, String content) throws Exception {
        String navigation = fragments(TOP_NAVIGATION, request, user, Map.of());
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title)
                + "</title></head>\n<body>\n<nav id=\"header\">" + navigation + "</nav>\n<main>\n" + content
                + "</main>\n</body></html>\n");
    }

    /** The web items (as links) and web panels (rendered) of a section or location (a prefix ending in '.') shown to the user. */
    private String fragments(String location, HttpServletRequest request, ApplicationUser user, Map<String, Object> params) throws Exception {
        JiraHelper helper = new JiraHelper(request, params);
        StringBuilder html = new StringBuilder();
        // Fragments come out in the descriptor's order, while Jira sorts web items and panels by
        // their weight attribute.
        for (Element fragment : descriptor.webFragments) {
            boolean item = fragment.getTagName().equals("web-item");
            String where = fragment.getAttribute(item ? "section" : "location");
            if (!(location.endsWith(".") ? where.startsWith(location) : where.equals(location)) || !shown(fragment, user, helper)) {
                continue;
            }
            String key = escape(fragment.getAttribute("key"));
            if (item) {
                List<Element> label = Descriptor.elements(fragment, "label");
                String text = label.isEmpty() ? key : context.getBean(I18nResolver.class).getText(label.get(0).getAttribute("key"));
                html.append("<a class=\"web-item\" id=\"").append(key).append("\" href=\"")
                        .append(escape(Descriptor.elements(fragment, "link").get(0).getTextContent().trim())).append("\">")
                        .append(escape(text)).append("</a>\n");
            } else {
                html.append("<div class=\"web-panel\" id=\"").append(key).append("\">\n");
                for (Element resource : Descriptor.elements(fragment, "resource")) {
                    if ("velocity".equals(resource.getAttribute("type"))) {
                        html.append(render(resource.getAttribute("location"), params));
                    }
                }
                html.append("</div>\n");
            }
        }
        return html.toString();
    }

    /** Whether every condition of the fragment passes; each condition is created by Spring, as Jira creates it. */
    private boolean shown(Element fragment, ApplicationUser user, JiraHelper helper) throws Exception {
        for (Element condition : Descriptor.elements(fragment, "condition")) {
            // The condition's init is never called, so its <param> values are not passed in and an
            // invert attribute has no effect, unlike Jira, which initialises each condition with
            // its params and honours invert.
            AbstractWebCondition bean = (AbstractWebCondition) context.getAutowireCapableBeanFactory()
                    .createBean(Class.forName(condition.getAttribute("class")), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            if (!bean.shouldDisplay(user, helper)) {
                return false;
            }
        }
        return true;
    }

    private String render(String template, Map<String, Object> params) throws IOException {
        StringWriter out = new StringWriter();
        context.getBean(TemplateRenderer.class).render(template, new HashMap<>(params), out);
        return out.toString();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }
}
