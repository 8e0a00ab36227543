// Stand-in for atlassian-scheduler's RunMode: where a job runs.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
