package org.evdevia.util.sched;

/**
 * A job that reschedules itself: the delay is asked before the first run and after each run.
 */
public interface ITimedJob {

    /**
     * @return the delay in milliseconds until the next run, or <code>null</code> to end the repetition
     */
    Long getNextExecutionDelay();
}
