/*
 * Runs Google Calendar sync as a cluster-wide job every minute through the Atlassian scheduler.
 * When the plugin starts, onStart registers an inner JobRunner under a fixed runner key and then
 * schedules a job that names the same key. Each run calls sync() on the injected service and
 * reports success or failure back to the scheduler. onStop unregisters only the runner and leaves
 * the job scheduled.
 */
package galravio.calendar.service;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(LifecycleAware.class)
public class GoogleSyncScheduler implements LifecycleAware {

    private static final Logger logger = LoggerFactory.getLogger(GoogleSyncScheduler.class);

    private final SchedulerService schedulerService;
    private final GoogleCalendarSyncService googleCalendarSyncService;

    @Autowired
    public GoogleSyncScheduler(@ComponentImport SchedulerService schedulerService,
            GoogleCalendarSyncService googleCalendarSyncService) {
        this.schedulerService = schedulerService;
        this.googleCalendarSyncService = googleCalendarSyncService;
    }

    @Override
    public void onStart() {
        // The runner is registered before scheduling under the exact key the job config names. A
        // job whose key has no registered runner has no code to run on this node.
        schedulerService.registerJobRunner(JobRunnerKey.of("galravio.calendar.googleSync"), new GoogleSyncJobRunner());
        try {
            // RUN_ONCE_PER_CLUSTER makes a single node handle each firing. The interval is one
            // minute in milliseconds (60000), and passing new Date() makes the first run due
            // immediately.
            schedulerService.scheduleJob(JobId.of("GoogleSync"),
                    JobConfig.forJobRunnerKey(JobRunnerKey.of("galravio.calendar.googleSync"))
                            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                            .withSchedule(Schedule.forInterval(TimeUnit.MINUTES.toMillis(1), new Date())));
        } catch (Exception e) {
            // A scheduling failure is only logged, so startup continues with the runner still
            // registered.
            logger.error("unable to scheduler reminder job", e);
        }
    }

    @Override
    public void onStop() {
        schedulerService.unregisterJobRunner(JobRunnerKey.of("galravio.calendar.googleSync"));
    }

    private class GoogleSyncJobRunner implements JobRunner {

        @Nullable
        @Override
        public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
            try {
                logger.info("running Google Calendar Sync");
                googleCalendarSyncService.sync();
                logger.info("Google Calendar Sync complete");
                return JobRunnerResponse.success();
            } catch (Exception e) {
                logger.error("Google Calendar Sync failed", e);
                // Any exception from sync is caught and turned into a failed response carrying its
                // message, so the scheduler records the failure instead of receiving the
                // exception.
                return JobRunnerResponse.failed(e.getMessage());
            }
        }
    }
}
