// Part of the stand-in host: atlassian-scheduler. Scheduled jobs run on their interval on one
// background thread; runNow fires a job's runner at once (for the host and tests).
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostScheduler implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean running;

    /** Jobs scheduled before start wait until then. */
    public void start() {
        running = true;
        jobs.forEach(this::plan);
    }

    public void stop() {
        executor.shutdownNow();
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        jobs.put(jobId, jobConfig);
        if (running) {
            plan(jobId, jobConfig);
        }
    }

    private void plan(JobId jobId, JobConfig config) {
        ScheduledFuture<?> old = futures.remove(jobId);
        if (old != null) {
            old.cancel(false);
        }
        long interval = config.getSchedule() == null ? 0 : config.getSchedule().getIntervalInMillis();
        long delay = config.getSchedule() == null || config.getSchedule().getFirstRunTime() == null ? 0
                : Math.max(0, config.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
        Runnable run = () -> runNow(config.getJobRunnerKey());
        futures.put(jobId, interval > 0
                ? executor.scheduleAtFixedRate(run, delay, interval, TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
    }

    public Map<JobId, JobConfig> getJobs() {
        return jobs;
    }

    /** Runs the registered runner on the calling thread; null when none is registered. */
    public JobRunnerResponse runNow(JobRunnerKey key) {
        JobRunner runner = runners.get(key);
        if (runner == null) {
            return null;
        }
        try {
            // The runner gets a request that carries nothing about the job, whereas
            // atlassian-scheduler hands runners a request with the job's id, its config and its
            // start time.
            JobRunnerResponse response = runner.runJob(new JobRunnerRequest() { });
            log.debug("Job {}: {}", key, response);
            return response;
        } catch (RuntimeException e) {
            log.error("Job {} failed", key, e);
            return JobRunnerResponse.failed(e.toString());
        }
    }
}
