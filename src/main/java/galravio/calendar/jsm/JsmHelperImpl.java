/*
 * Answers the service desk check using the two service desk API services passed in by the
 * constructor.
 */
package galravio.calendar.jsm;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.customer.CustomerContextService;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

public class JsmHelperImpl implements JsmHelper {

    private final CustomerContextService customerContextService;
    private final ServiceDeskService serviceDeskService;

    public JsmHelperImpl(CustomerContextService customerContextService, ServiceDeskService serviceDeskService) {
        this.customerContextService = customerContextService;
        this.serviceDeskService = serviceDeskService;
    }

    @Override
    public boolean hasAvailableServiceDesks(ApplicationUser user) {
        // The service desk lookup runs inside a customer context, with SimplePagedRequest.ONE as
        // the paging request; any non-empty page means true, and the boolean is returned through
        // runInCustomerContext.
        return customerContextService.runInCustomerContext(() -> {
            return serviceDeskService.getServiceDesks(user, SimplePagedRequest.ONE).size() > 0;
        });
    }
}
