package org.evdevia.util.sched;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.aopalliance.intercept.Joinpoint;

/**
 * A scheduler running each job once (or, for an {@link ITimedJob}, again after each delay it gives) and
 * remembering its status under a UUID.
 */
public interface IOneTimeScheduler {

    void start();

    void shutdown();

    void shutdownNow();

    UUID scheduleJob(Runnable runnable);

    UUID scheduleJob(Joinpoint joinpoint);

    <V> UUID scheduleJob(Callable<V> callable);

    <V> void scheduleJob(UUID id, Callable<V> callable);

    /**
     * The tests show null, not an empty list, after shutdown.
     */
    List<UUID> getAllJobsIds();

    IJobStatus getJobStatus(UUID jobId);

    /**
     * The tests show null for an unknown id.
     */
    IJobStatus waitForFinish(UUID jobId) throws InterruptedException, ExecutionException;

    IJobStatus waitForFinish(UUID jobId, long timeoutMillis) throws InterruptedException, ExecutionException,
            TimeoutException;

    IJobStatus cancelJob(UUID jobId, boolean mayInterrupt);

    IJobStatus purgeResult(UUID jobId);
}
