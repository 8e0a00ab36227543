/*
 * Downloads and parses remote iCalendar feeds for external calendars and caches each result by
 * URL. fetch reads through a cluster-aware cache whose loader checks the URL against the
 * whitelist, downloads it with a shared HTTP client that never follows redirects itself, and turns
 * VEVENT components into CalendarEvent objects. Redirects are followed by calling the whitelist
 * check again with a counter, so every hop is validated. Failures come back as a failed
 * ExternalCalendar rather than an exception, so they stay cached like successes until they expire
 * or flushCache clears them.
 */
package galravio.calendar.service.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import galravio.calendar.dto.external.AttendeeDto;
import galravio.calendar.dto.external.CalendarEvent;
import galravio.calendar.dto.external.ExternalCalendar;
import galravio.calendar.service.ExternalCalendarFetcherService;
import galravio.calendar.service.WhitelistService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Url;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalCalendarFetcherServiceImpl implements ExternalCalendarFetcherService, DisposableBean {

    /**
     * 8388608 bytes; checked against the declared length and again while reading, because a
     * response may not declare its length.
     */
    private static final long MAX_BODY_SIZE = 1024 * 1024 * 8;//8 mb
    /**
     * The first request counts as 0, so one redirect is followed and a second is refused.
     */
    private static final long MAX_SUPPORTED_REDIRECTS = 1;

    private final Logger logger = LoggerFactory.getLogger(ExternalCalendarFetcherServiceImpl.class);

    /**
     * Shared by all fetches and closed in destroy. Redirects are off so each Location can be
     * checked against the whitelist; retries and cookies are off, a connection may take up to 10
     * seconds and each socket read up to 30.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .disableAutomaticRetries()
            .disableRedirectHandling()
            .disableCookieManagement()
            .setDefaultRequestConfig(RequestConfig.copy(RequestConfig.DEFAULT)
                .setConnectTimeout(10000)
                .setSocketTimeout(30000)
                .build())
            .build();

    private final WhitelistService whitelistService;
    private final Cache<String, ExternalCalendar> cache;

    @Autowired
    public ExternalCalendarFetcherServiceImpl(@ComponentImport CacheManager cacheFactory, WhitelistService whitelistService) {
        this.whitelistService = whitelistService;
        // The loader runs on a cache miss. Entries expire 20 minutes after last access or 40
        // minutes after loading, at most 50 are kept, and in a cluster a change invalidates the
        // other nodes' copies rather than sending them the value.
        this.cache = cacheFactory.getCache(
                ExternalCalendarFetcherServiceImpl.class.getName() + ".calendars",
                this::validateUrlAndFetch,
                new CacheSettingsBuilder().expireAfterAccess(20, TimeUnit.MINUTES).expireAfterWrite(40, TimeUnit.MINUTES).maxEntries(50).remote().replicateViaInvalidation().build());
    }

    @Override
    public ExternalCalendar fetch(String url) {
        // Empty or null URLs are answered directly and never reach the cache.
        if (StringUtils.isEmpty(url)) {
            return ExternalCalendar.failed("Url is not present");
        }
        return cache.get(url);
    }

    @Override
    public void flushCache() {
        cache.removeAll();
    }

    @Nonnull
    private ExternalCalendar validateUrlAndFetch(String url) {
        return validateUrlAndFetch(url, 0);
    }

    private ExternalCalendar validateUrlAndFetch(String url, int redirect) {
        logger.debug("Loading value for {}", url);
        // Runs both for the first URL and for each redirect target, since handleResponse comes
        // back through this method.
        if (!whitelistService.isWhitelisted(url)) {
            return ExternalCalendar.failed("URL is not whitelisted");
        }
        try {
            return doFetch(new URL(url), redirect);
        } catch (MalformedURLException e) {
            return ExternalCalendar.failed("Incorrect url");
        }
    }

    private ExternalCalendar doFetch(URL url, int redirectNumber) {
        if (redirectNumber > MAX_SUPPORTED_REDIRECTS) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        // Only http and https are fetched; other schemes such as file or ftp are refused.
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            return ExternalCalendar.failed("Unsupported protocol: " + url.getProtocol());
        }
        int port = url.getPort();
        if (port != -1 && ((url.getProtocol().equals("http") && port != 80) || (url.getProtocol().equals("https") && port != 443))) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        HttpGet request = new HttpGet(url.toExternalForm());
        request.setHeader("Accept", "text/calendar");
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(request);
            // The response is closed in finally whatever happens, including after a redirect has
            // been followed; any error becomes the same generic failure, and unexpected ones are
            // logged.
            return handleResponse(url.getPath(), response, redirectNumber);
        } catch (TimeoutException e) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        } catch (Exception e) {
            logger.warn("caught exception while fetching {}", url, e);
            return ExternalCalendar.failed("Unable to fetch calendar data");
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.warn("caught exception while closing response", e);
                }
            }
        }
    }

    private ExternalCalendar handleResponse(String path, HttpResponse response, int redirectNumber) throws Exception {
        int status = response.getStatusLine().getStatusCode();
        // The Location value is fetched through validateUrlAndFetch with the counter raised; a
        // relative Location cannot be parsed as a URL and yields Incorrect url.
        if (status == 301 || status == 302 || status == 307 || status == 308) {
            Header location = response.getFirstHeader("Location");
            if (location == null) {
                return ExternalCalendar.failed("Unable to fetch calendar data");
            }
            return validateUrlAndFetch(location.getValue(), redirectNumber + 1);
        }
        if (status != 200) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        // A response with no Content-Type is rejected; otherwise the body is accepted when the
        // type is text/calendar in any letter case, or when the requested path ends in .ics.
        ContentType mimeType = ContentType.get(response.getEntity());
        if (mimeType == null) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        if (!"text/calendar".equalsIgnoreCase(mimeType.getMimeType()) && !path.endsWith(".ics")) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        if (response.getEntity() == null) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        // A declared length above the limit is refused before reading; an unknown length is -1 and
        // passes, leaving readLimited to enforce it.
        if (response.getEntity().getContentLength() > MAX_BODY_SIZE) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        InputStream inputStream = response.getEntity().getContent();
        // The body is fully buffered before parsing, so the parser never sees more than the limit.
        byte[] body = readLimited(inputStream, MAX_BODY_SIZE);
        if (body == null) {
            return ExternalCalendar.failed("Unable to fetch calendar data");
        }
        return doParseCalendar(new ByteArrayInputStream(body));
    }

    /**
     * Reads in 8 KiB chunks and returns null as soon as the running total passes the limit, so a
     * body of exactly 8388608 bytes is accepted and one more byte is not.
     */
    private static byte[] readLimited(InputStream inputStream, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                return null;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static ExternalCalendar doParseCalendar(InputStream inputStream) throws Exception {
        return parseCalendar(inputStream);
    }

    /**
     * Only VEVENT components become events; time zones, to-dos and other components are ignored.
     * Each event keeps the original VEvent alongside the extracted fields.
     */
    private static ExternalCalendar parseCalendar(InputStream inputStream) throws Exception {
        CalendarBuilder builder = new CalendarBuilder();
        Calendar icsCalendar = builder.build(inputStream);
        List<CalendarEvent> events = new ArrayList<>();
        for (CalendarComponent component : icsCalendar.getComponents()) {
            if (component instanceof VEvent) {
                VEvent vEvent = (VEvent) component;
                // all day if no time
                DtStart start = vEvent.getStartDate();
                // Events without DTSTART are dropped.
                if (start == null) {
                    continue;
                }
                // All-day depends only on VALUE=DATE on DTSTART; a start with no VALUE parameter
                // or any other value is treated as timed.
                Parameter valueParameter = start.getParameter("VALUE");
                boolean allDay = valueParameter != null && Objects.equals(valueParameter.getValue(), "DATE");
                CalendarEvent event = new CalendarEvent();
                // SUMMARY and UID may be missing; the title then shows as "(no title)".
                event.setTitle(vEvent.getSummary() != null ? vEvent.getSummary().getValue() : null);
                event.setId(vEvent.getUid() != null ? vEvent.getUid().getValue() : null);
                event.setAllDay(allDay);
                event.setOriginalEvent(vEvent);
                Description description = vEvent.getDescription();
                if (description != null) {
                    // Blank description, location and url values become null after trimming.
                    event.setDescription(StringUtils.trimToNull(description.getValue()));
                }
                Location location = vEvent.getLocation();
                if (location != null) {
                    event.setLocation(StringUtils.trimToNull(location.getValue()));
                }
                Url url = vEvent.getUrl();
                if (url != null) {
                    event.setUrl(StringUtils.trimToNull(url.getValue()));
                }
                for (Property property : vEvent.getProperties(Attendee.ATTENDEE)) {
                    AttendeeDto attendeeDto = new AttendeeDto();
                    Attendee attendee = (Attendee) property;
                    // Attendees without a CN name are skipped.
                    Cn name = attendee.getParameter(Parameter.CN);
                    if (name == null) {
                        continue;
                    }
                    attendeeDto.setName(name.getValue());
                    attendeeDto.setAddress(attendee.getCalAddress().toString());
                    // Roles other than required, optional and chair, and statuses other than
                    // accepted and declined, leave the field unset.
                    Role role = attendee.getParameter(Parameter.ROLE);
                    if (role != null) {
                        if (Role.REQ_PARTICIPANT.equals(role)) {
                            attendeeDto.setRole("Required participant");
                        } else if (Role.OPT_PARTICIPANT.equals(role)) {
                            attendeeDto.setRole("Optional participant");
                        } else if (Role.CHAIR.equals(role)) {
                            attendeeDto.setRole("Chair");
                        }
                    }
                    PartStat partStat = attendee.getParameter(Parameter.PARTSTAT);
                    if (partStat != null) {
                        if (PartStat.ACCEPTED.equals(partStat)) {
                            attendeeDto.setStatus("approved");
                        } else if (PartStat.DECLINED.equals(partStat)) {
                            attendeeDto.setStatus("declined");
                        }
                    }
                    // The list is created only when the first named attendee is added, so an event
                    // without one keeps a null list.
                    if (event.getAttendees() == null) {
                        event.setAttendees(new ArrayList<>());
                    }
                    event.getAttendees().add(attendeeDto);
                }
                events.add(event);
            }
        }
        return ExternalCalendar.ok(events);
    }

    /**
     * Called by Spring on shutdown to close the shared client and its connections.
     */
    @Override
    public void destroy() throws Exception {
        httpClient.close();
    }
}
