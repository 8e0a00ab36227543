// Stand-in for Jira's ExecutingHttpRequest: the HTTP request and response of the current thread.
// The host sets them around each request with set(...) and clear().
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ExecutingHttpRequest() {
    }

    /** The current request, or null outside one. */
    public static HttpServletRequest get() {
        return REQUEST.get();
    }

    /** The current response, or null outside a request. */
    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void set(HttpServletRequest request, HttpServletResponse response) {
        REQUEST.set(request);
        RESPONSE.set(response);
    }

    public static void clear() {
        REQUEST.remove();
        RESPONSE.remove();
    }
}
