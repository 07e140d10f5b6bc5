package org.evdevia.util.sched;

import java.util.UUID;

/**
 * The status of a scheduled job as the scheduler hands it to the caller.
 */
public interface IJobStatus {

    UUID getUUID();

    boolean isRunning();

    boolean isDone();

    /**
     * JobStatusImpl clears the exception when it sets a result and the reverse, so at most one is
     * set.
     */
    Object getResult();

    Throwable getException();

    /**
     * @return the delay in milliseconds of the next run of a timed job, or <code>null</code> if none follows
     */
    Long getNextExecutionDelay();
}
