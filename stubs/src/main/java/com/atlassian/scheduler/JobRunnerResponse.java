// Stand-in for atlassian-scheduler's JobRunnerResponse: whether a job run succeeded, with a message.
package com.atlassian.scheduler;

/**
 * Holds only a success flag and message; toString() gives success or failed: message.
 */
public final class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    /** Null for success(). */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return success ? "success" : "failed: " + message;
    }
}
