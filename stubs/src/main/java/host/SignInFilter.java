// Part of the stand-in host: the stand-in sign-in. HTTP Basic names the user (the password is not
// checked); without the header the request is anonymous; an unknown or inactive user gets 401.
package host;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the signed-in user and ExecutingHttpRequest only for the rest of the filter chain, clearing
 * both in finally, so nothing carries over to the next request on the same thread.
 */
final class SignInFilter implements Filter {
    private final HostUsers users;

    SignInFilter(HostUsers users) {
        this.users = users;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String header = request.getHeader("Authorization");
        ApplicationUser user = null;
        if (header != null && header.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            user = users.getUserByName(credentials.split(":", 2)[0]);
            if (user == null || !user.isActive()) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unknown user");
                return;
            }
        }
        users.setLoggedInUser(user);
        ExecutingHttpRequest.set(request, response);
        try {
            chain.doFilter(req, res);
        } finally {
            users.setLoggedInUser(null);
            ExecutingHttpRequest.clear();
        }
    }

    @Override
    public void destroy() {
    }
}
