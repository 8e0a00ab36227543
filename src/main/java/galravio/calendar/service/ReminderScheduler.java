/*
 * Schedules a reminder job to run once per cluster every minute. On each run it hands the window
 * from the last stored run time up to now to ReminderService. That stored time lives in
 * PluginDataService: each run reads it, falling back to this component's creation time, and writes
 * the run's end time back whether or not processing succeeded. onStart registers the runner before
 * scheduling the job that uses its key.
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

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(LifecycleAware.class)
public class ReminderScheduler implements LifecycleAware {

    private final Logger logger = LoggerFactory.getLogger(ReminderScheduler.class);

    /**
     * Captured when the component is constructed. It becomes the start of the first window when
     * PluginDataService has no stored reminder time yet.
     */
    private final long startTime = System.currentTimeMillis();

    private final SchedulerService schedulerService;
    private final PluginDataService pluginDataService;
    private final ReminderService reminderService;

    @Autowired
    public ReminderScheduler(@ComponentImport SchedulerService schedulerService,
                             PluginDataService pluginDataService, ReminderService reminderService) {
        this.schedulerService = schedulerService;
        this.pluginDataService = pluginDataService;
        this.reminderService = reminderService;
    }

    @Override
    public void onStart() {
        schedulerService.registerJobRunner(JobRunnerKey.of("galravio.calendar.reminders"), new RemindersJobRunner());
        try {
            schedulerService.scheduleJob(JobId.of("Reminders"),
                    JobConfig.forJobRunnerKey(JobRunnerKey.of("galravio.calendar.reminders"))
                            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                            .withSchedule(Schedule.forInterval(TimeUnit.MINUTES.toMillis(1), new Date())));
        } catch (Exception e) {
            logger.error("unable to scheduler reminder job", e);
        }
    }

    /**
     * Only this node's runner is removed; the job stays scheduled, and onStart registers the runner
     * again.
     */
    @Override
    public void onStop() {
        schedulerService.unregisterJobRunner(JobRunnerKey.of("galravio.calendar.reminders"));
    }

    private class RemindersJobRunner implements JobRunner {

        @Nullable
        @Override
        public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
            // Example: if the previous run stored 10:00:00 and this run starts at 10:01:00,
            // reminders are processed for 10:00:00 through 10:01:00. The next run then starts from
            // 10:01:00, so consecutive windows meet with no gap between them.
            Instant lastRun = Instant.ofEpochMilli(pluginDataService.getLatestReminderDate(startTime));
            // now is read once, so the logged end, the processed end and the stored end of the
            // window are the same instant.
            Instant now = Instant.now();
            try {
                logger.info("running reminders {} - {}",
                        DateTimeFormatter.ISO_INSTANT.format(lastRun),
                        DateTimeFormatter.ISO_INSTANT.format(now));
                reminderService.processReminders(lastRun, now);
                logger.info("reminders complete");
                return JobRunnerResponse.success();
            } catch (Exception e) {
                logger.error("reminders failed", e);
                // Exceptions become a failed response carrying their message instead of
                // propagating to the scheduler.
                return JobRunnerResponse.failed(e.getMessage());
            } finally {
                // This runs even when processing throws, so a failed window is not processed
                // again. The next run starts from this now.
                pluginDataService.setLatestReminderDate(now.toEpochMilli());
            }
        }
    }
}
