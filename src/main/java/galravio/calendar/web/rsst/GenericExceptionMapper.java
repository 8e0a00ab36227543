package galravio.calendar.web.rsst;

import com.google.common.collect.ImmutableMap;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catches any Exception that no more specific mapper handles.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {
  private final Logger logger = LoggerFactory.getLogger(GenericExceptionMapper.class);

  @Override
  public Response toResponse(Exception exception) {
    logger.error("Exception", exception);
    if (exception instanceof WebApplicationException) {
      return ((WebApplicationException) exception).getResponse();
    }

    // ImmutableMap.of rejects null values, so a null message is sent as an empty string. Every
    // other mapped exception answers 500 with JSON.
    return Response
      .status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(
        ImmutableMap.of("error", exception.getMessage() != null ? exception.getMessage() : "")
      )
      .build();
  }
}
