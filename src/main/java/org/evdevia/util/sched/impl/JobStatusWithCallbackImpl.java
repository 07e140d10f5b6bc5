package org.evdevia.util.sched.impl;

import java.util.UUID;

import org.evdevia.util.sched.HasCallback;

/**
 * The status of a job that {@link HasCallback}, giving the caller who polls it that job's callback.
 * 
 * @param <T>
 *            the type of the callback
 */
public class JobStatusWithCallbackImpl<T> extends JobStatusImpl implements HasCallback<T> {

    private final HasCallback<T> job;

    public JobStatusWithCallbackImpl(final HasCallback<T> job, final UUID uuid) {
        super(uuid);
        this.job = job;
    }

    public T getCallback() {
        // Read from the job on every call; no copy of the callback is kept here.
        return job.getCallback();
    }
}
