// Stand-in for Jira's JiraHelper: the request and context values handed to a web-fragment condition.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {
    private final HttpServletRequest request;
    private final Map<String, Object> contextParams;

    public JiraHelper(HttpServletRequest request, Map<String, Object> contextParams) {
        this.request = request;
        this.contextParams = contextParams == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(contextParams));
    }

    /** The current request, or null outside one. */
    public HttpServletRequest getRequest() {
        return request;
    }

    /** Context values of the page, e.g. "issue" on an issue page. */
    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
