// Stand-in for atlassian-scheduler's JobRunnerRequest: the firing handed to a JobRunner (the plug-in reads nothing from it).
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
