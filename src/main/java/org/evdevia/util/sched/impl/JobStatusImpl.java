package org.evdevia.util.sched.impl;

import java.util.UUID;
import java.util.concurrent.Future;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.evdevia.util.sched.IJobStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live status of a job, updated by {@link OneTimeSchedulerImpl} while the job runs.
 */
public class JobStatusImpl implements IJobStatus {

    private static final Logger log = LoggerFactory.getLogger(JobStatusImpl.class);

    private final UUID uuid;

    /**
     * These fields are volatile so callers polling from other threads see each write without
     * taking the lock.
     */
    private volatile boolean running;

    private volatile Object result;

    private volatile Throwable exception;

    private volatile Long nextExecutionDelay;

    /**
     * Zero until the first run finishes; for a timed job it holds the time of the latest finish.
     */
    private volatile long finishedMillis;

    /**
     * The future of the current run; a timed job gets a new one for each run.
     */
    private volatile Future<?> future;

    private volatile Destroyable destroyable;

    public JobStatusImpl(final UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Shares the lock with destroyIfNotRunning, so its running check cannot interleave with this
     * change.
     */
    public synchronized void setRunning(final boolean running) {
        this.running = running;
    }

    /**
     * A job is done once its current future is done, so a timed job with a further run scheduled is not.
     */
    public boolean isDone() {
        // Read once so the null check and isDone use the same future while a timed job swaps it;
        // no future yet means not done.
        final Future<?> f = future;
        return f != null && f.isDone();
    }

    public Object getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    public Long getNextExecutionDelay() {
        return nextExecutionDelay;
    }

    public long getFinishedMillis() {
        return finishedMillis;
    }

    public synchronized void setResult(final Object result, final Long nextExecutionDelay) {
        this.result = result;
        // A success clears an earlier run's exception, and setException clears the result, so only
        // one of them is ever set.
        this.exception = null;
        finish(nextExecutionDelay);
    }

    public synchronized void setException(final Throwable exception, final Long nextExecutionDelay) {
        this.result = null;
        this.exception = exception;
        finish(nextExecutionDelay);
    }

    private void finish(final Long nextExecutionDelay) {
        this.nextExecutionDelay = nextExecutionDelay;
        finishedMillis = System.currentTimeMillis();
        running = false;
    }

    public Future<?> getFuture() {
        return future;
    }

    public void setFuture(final Future<?> future) {
        this.future = future;
    }

    public void setDestroyable(final Destroyable destroyable) {
        this.destroyable = destroyable;
    }

    /**
     * Destroy the job, if it is {@link Destroyable} and not running.
     */
    public synchronized void destroyIfNotRunning() {
        // Without a destroyable there is nothing to do; while running, destruction is skipped
        // here, not deferred.
        if (destroyable == null || running)
            return;
        try {
            destroyable.destroy();
        } catch (final DestroyFailedException e) {
            log.warn("Failed to destroy job [" + uuid + "]", e);
        }
    }
}
