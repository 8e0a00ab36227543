// Part of the stand-in host: as Jira's REST module does, a resource method without
// @AnonymousAllowed (on it or its class) answers 401 to an anonymous request.
package host;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class AnonymousFilterFactory implements ResourceFilterFactory {
    private final HostUsers users;

    AnonymousFilterFactory(HostUsers users) {
        this.users = users;
    }

    @Override
    public List<ResourceFilter> create(AbstractMethod method) {
        if (method.isAnnotationPresent(AnonymousAllowed.class) || method.getResource().isAnnotationPresent(AnonymousAllowed.class)) {
            return null;
        }
        ContainerRequestFilter check = request -> {
            if (users.getLoggedInUser() == null) {
                // An entity keeps the plug-in's catch-all exception mapper from turning it into 500.
                throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(Collections.singletonMap("message", "Client must be authenticated")).build());
            }
            return request;
        };
        return Collections.singletonList(new ResourceFilter() {
            @Override
            public ContainerRequestFilter getRequestFilter() {
                return check;
            }

            @Override
            public ContainerResponseFilter getResponseFilter() {
                return null;
            }
        });
    }
}
