/*
 * Reports a warning to the client as a header on the current HTTP response, or only logs it when
 * no response is bound to the current request.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.web.ExecutingHttpRequest;

import galravio.calendar.service.WarningService;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WarningServiceImpl implements WarningService {
  private final Logger logger = LoggerFactory.getLogger(WarningServiceImpl.class);

  @Override
  public void setWarning(String text) {
    HttpServletResponse response = ExecutingHttpRequest.getResponse();
    if (response == null) {
      logger.warn("Warning not inside request: {}", text);
      return;
    }
    // addHeader appends, so several warnings in one request each produce their own header.
    response.addHeader("X-DoItB-Warning", text);
  }
}
