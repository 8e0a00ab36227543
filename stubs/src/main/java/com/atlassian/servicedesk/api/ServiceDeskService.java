// Stand-in for Jira Service Management's ServiceDeskService API: only the members the plug-in calls.
package com.atlassian.servicedesk.api;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface ServiceDeskService {
    /** The requested page of the service desks the user can see. */
    PagedResponse<ServiceDesk> getServiceDesks(ApplicationUser user, PagedRequest pagedRequest);
}
