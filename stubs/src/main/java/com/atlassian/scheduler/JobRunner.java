// Stand-in for atlassian-scheduler's JobRunner: the code run when a scheduled job fires.
package com.atlassian.scheduler;

import javax.annotation.Nullable;

public interface JobRunner {
    @Nullable
    JobRunnerResponse runJob(JobRunnerRequest request);
}
