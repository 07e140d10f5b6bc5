package org.evdevia.util.sched.impl;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.security.auth.Destroyable;

import org.aopalliance.intercept.Joinpoint;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.sched.HasCallback;
import org.evdevia.util.sched.IJobStatus;
import org.evdevia.util.sched.IOneTimeScheduler;
import org.evdevia.util.sched.ITimedJob;
import org.evdevia.util.sched.JoinpointCallableAdapter;
import org.evdevia.util.sched.api.ILoggingCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a simple in-memory implementation of a {@link org.evdevia.util.sched.IOneTimeScheduler}.
 * 
 * <h2>Features</h2>
 * <h3>Callable vs. Runnable</h3> Both {@link java.util.concurrent.Callable} and
 * {@link java.lang.Runnable} implementations can be scheduled, as well as
 * {@link org.aopalliance.intercept.Joinpoint} instances.
 * <h3>Simple Thread Local Propagation</h3> The configured thread local values are bound in the executing thread
 * before a job runs and unbound afterwards. Values configured as <code>null</code> are taken from the resources
 * bound in the scheduling thread.
 * <h3>Remembering Jobs and Cancelling Jobs</h3> Jobs that are scheduled (Callables, Runnables and Joinpoints)
 * are identified through a UUID that is returned by {@link #scheduleJob(Runnable)} {@link #scheduleJob(Joinpoint)},
 * {@link #scheduleJob(Callable)} or passed to {@link #scheduleJob(UUID, Callable)}. Additionally it is possible to
 * poll all running and finished jobs or to retrieve the information for a certain job from the scheduler object. This
 * requires the jobs to be remembered for a certain time. The time a job is at least remembered can be configured
 * ({@link #setResultLifeTime}) as well as the interval garbage collection happens ({@link #setGcInterval}).
 */
public class OneTimeSchedulerImpl implements IOneTimeScheduler {

    private static final Logger log = LoggerFactory.getLogger(OneTimeSchedulerImpl.class);

    /**
     * The executorService running tasks concurrently.
     */
    private ExecutorService executorService;

    /**
     * A callable wrapping a delegate object by setting the thread locals before and removing them after execution.
     * 
     * @param <V>
     *            the result type of the delegate
     */
    private class WrappedCallable<V> implements Callable<V> {

        private final Callable<V> delegate;

        private final JobStatusImpl status;

        private final Map<String, Object> threadLocalValues;
        
        private final ITimedJob timedJob;

        public WrappedCallable(final Callable<V> delegate, ITimedJob timedJob, final JobStatusImpl status,
                final Map<String, Object> threadLocalValues) {
            this.delegate = delegate;
            this.timedJob = timedJob;
            this.status = status;
            this.threadLocalValues = threadLocalValues;
        }

        public V call() {
            // Bound before the job is marked running, so the delegate sees them from its first
            // instruction.
            if (threadLocalValues != null)
                for (final Map.Entry<String, Object> e : threadLocalValues.entrySet())
                    ThreadLocalManager.bindResource(e.getKey(), e.getValue());
            status.setRunning(true);
            V ret = null;
            Long nextExecutionDelay = null;
            try {
                if (log.isDebugEnabled())
                    log.debug("WrappedCallable.call called for uuid " + status.getUUID().toString());
                ret = delegate.call();
                if (log.isDebugEnabled())
                    log.debug("WrappedCallable.call completed for uuid " + status.getUUID().toString());
                if (timedJob != null) {
                    // The next run is scheduled before the result is stored, so the delay stored
                    // with the result is the one actually used.
                    nextExecutionDelay = submitScheduledJobIfNecessary(this);
                }
                status.setResult(ret, nextExecutionDelay);
            } catch (Throwable e) {
                log.error("WrappedCallable caught exception for uuid " + status.getUUID().toString(), e);
                if (timedJob != null) {
                    nextExecutionDelay = submitScheduledJobIfNecessary(this);
                }
                status.setException(e, nextExecutionDelay);
            } finally {
                // Unbinding in finally keeps values from leaking into the next task on this pooled
                // thread.
                if (threadLocalValues != null)
                    for (final String k : threadLocalValues.keySet())
                        ThreadLocalManager.unbindResource(k);
            }
            return ret;
        }

        private JobStatusImpl getStatus() {
            return status;
        }

        private ITimedJob getTimedJob() {
            return timedJob;
        }
    }

    /**
     * The interval after which a full garbage collection run is enforced.
     */
    private long gcInterval = 60000;

    /**
     * The life time of the computation result before being garbage-collected.
     */
    private long resultLifeTime = 60000;

    /**
     * The thread locals to propagate.
     */
    private Map<String, Object> threadLocalValues;

    /**
     * A map of jobs. We keep finished jobs so these can be queried for results afterwards.
     */
    private Map<UUID, JobStatusImpl> jobs;

    /**
     * The scheduled executor service to be used for garbage collection, if
     * {@link #executorService} is not already a {@link java.util.concurrent.ScheduledExecutorService}.
     */
    private ScheduledExecutorService gcService;

    /**
     * Has the garbage collection service been created by this scheduler?
     */
    private boolean ownGcService;

    /**
     * The garbage collection job, if started.
     */
    private ScheduledFuture<?> gcFuture;

    /**
     * How many jobs are currently running.
     * 
     * @return number of currently running jobs
     */
    private int getNumberOfRunningJobs() {
        int number = 0;
        for (final JobStatusImpl impl : jobs.values())
            if (!impl.isDone())
                ++number;
        return number;
    }

    /**
     * How many jobs have finished
     * 
     * @return number of finished jobs
     */
    private int getNumberOfFinishedJobs() {
        int number = 0;
        for (final JobStatusImpl impl : jobs.values())
            if (impl.isDone())
                ++number;
        return number;
    }

    /**
     * Propagate all the thread local values registered. Thus, a new map containing the values to be set is returned.
     * 
     * @param delegate
     *            the delegate object
     * @return a new map of registered thread local values together with their delegated values.
     */
    private Map<String, Object> propagateThreadLocals(final Object delegate) {
        if (threadLocalValues == null)
            return null;
        final Map<String, Object> ret = new HashMap<String, Object>(threadLocalValues.size());
        for (final Map.Entry<String, Object> e : threadLocalValues.entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                v = ThreadLocalManager.getBoundResource(e.getKey());
                // For the logging-callback key only, a callback carried by the delegate itself is
                // the last fallback.
                if (v == null && "org.evdevia.util.sched::ILoggingCallback".equals(e.getKey()))
                    v = CallbackHelper.getCallbackOfType(delegate, ILoggingCallback.class);
            }
            if (v != null)
                ret.put(e.getKey(), v);
        }
        return ret;
    }

    /**
     * When the result implements {@link Closeable}, related resources are closed.
     * When the job is destroyable it is destroyed, unless it is still running.
     * 
     * @param jobId
     *            the job Id
     * @param jobStatus
     *            the job status
     */
    private static void closeJob(final UUID jobId, final JobStatusImpl jobStatus) {
        final Object res = jobStatus.getResult();
        if (res instanceof Closeable) {
            final Closeable cr = (Closeable) res;
            try {
                if (log.isDebugEnabled())
                    log.debug("Closing closeable result [{}] of job [{}].", cr, jobId);
                cr.close();
            } catch (final IOException e) {
                log.warn("I/O error closing closeable result of job [" + jobId + "] upon garbage collection", e);
            }
        }

        jobStatus.destroyIfNotRunning();
    }

    /**
     * Garbage collect all finished jobs that have been finished before
     * '{@link System#currentTimeMillis()} - resultLifeTime'.
     */
    private void gc() {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            if (log.isDebugEnabled())
                log.debug("Called gc() at " + now + ", with a total of " + jobs.size() + " existing ( "
                        + getNumberOfRunningJobs() + " running, " + getNumberOfFinishedJobs() + " finished)");
            for (final Iterator<Map.Entry<UUID, JobStatusImpl>> it = jobs.entrySet().iterator(); it.hasNext();) {
                Map.Entry<UUID, JobStatusImpl> entry = it.next();
                if (entry.getValue().isDone() && entry.getValue().getFinishedMillis() + resultLifeTime < now) {
                    if (log.isDebugEnabled())
                        log.debug("Garbage collecting job " + entry.getKey());
                    // Removed from the map before closing, so lookups no longer return a status
                    // whose result is being closed.
                    it.remove();
                    closeJob(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public void start() {
        if (log.isInfoEnabled())
            log.info("Called start()");
        synchronized (this) {
            if (jobs != null)
                throw new IllegalStateException("Try to start an already running one-time scheduler.");
            jobs = new HashMap<UUID, JobStatusImpl>();
            // A service set through setGcService, or kept from an earlier start with a borrowed
            // service, is reused. Only a newly created executor is marked as owned and is shut
            // down later.
            if (gcService == null) {
                if (executorService instanceof ScheduledExecutorService)
                    gcService = (ScheduledExecutorService) executorService;
                else {
                    gcService = Executors.newSingleThreadScheduledExecutor();
                    ownGcService = true;
                }
            }

            // gcInterval is read here only; changing it after start() has no effect until the next
            // start.
            gcFuture = gcService.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    gc();
                }
            }, gcInterval, gcInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Drop the job map and stop the garbage collection.
     */
    private void cancelInternals() {
        jobs = null;
        if (ownGcService) {
            gcService.shutdownNow();
            gcService = null;
            gcFuture = null;
            ownGcService = false;
        } else {
            gcFuture.cancel(true);
            gcFuture = null;
        }
    }

    /**
     * Shut down the scheduler gracefully cancelling all remaining jobs.
     * 
     * @param hard
     *            passed to {@link Future#cancel(boolean)}
     */
    protected void shutdownGracefully(final boolean hard) {
        final Map<UUID, JobStatusImpl> jobsToCancel;

        synchronized (this) {
            if (jobs == null)
                return;
            if (log.isInfoEnabled())
                log.info("Called shutdownGracefully(" + hard + "), with a total of " + jobs.size() + " existing ("
                        + getNumberOfRunningJobs() + " running, " + getNumberOfFinishedJobs() + " finished)");
            jobsToCancel = jobs;
            cancelInternals();
        }
        for (final Map.Entry<UUID, JobStatusImpl> je : jobsToCancel.entrySet()) {
            final Future<?> future = je.getValue().getFuture();
            if (future != null && !future.isDone()) {
                try {
                    je.getValue().getFuture().cancel(hard);
                } catch (Throwable e) {
                    log.warn("Caught exception cancelling job [" + je.getKey() + "] upon shutdown of scheduler", e);
                }
            }
            // Jobs that have no future, or whose future is already done, are closed without being
            // cancelled.
            closeJob(je.getKey(), je.getValue());
        }
    }

    public void shutdown() {
        shutdownGracefully(false);
    }

    public void shutdownNow() {
        shutdownGracefully(true);
    }

    /**
     * Create an appropriate job status object
     * 
     * @param hint
     *            serves as a hint
     * @param uuid
     *            the job ID
     * @return an appropriate status tracker
     */
    private static JobStatusImpl makeJobStatus(final Object hint, final UUID uuid) {
        final JobStatusImpl ret;
        if (hint instanceof HasCallback)
            ret = new JobStatusWithCallbackImpl<>((HasCallback) hint, uuid);
        else
            ret = new JobStatusImpl(uuid);
        if (hint instanceof Destroyable)
            ret.setDestroyable((Destroyable) hint);
        return ret;
    }

    public UUID scheduleJob(final Runnable runnable) {
        // The runnable itself is passed as the delegate because the Executors.callable wrapper
        // does not carry its interfaces (HasCallback, Destroyable, ITimedJob).
        return scheduleJobInner(runnable, Executors.callable(runnable));
    }

    public UUID scheduleJob(final Joinpoint joinpoint) {
        return scheduleJobInner(joinpoint, new JoinpointCallableAdapter(joinpoint));
    }

    private Long submitScheduledJobIfNecessary(WrappedCallable<?> wrappedCallable) {
        if (wrappedCallable.getTimedJob() == null) {
            wrappedCallable.getStatus().setFuture(executorService.submit(wrappedCallable));
            return null;
        }
        else {
            if (executorService instanceof ScheduledExecutorService) {
                ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService)executorService;
                Long nextExecutionDelay = null;
                try {
                    // A null delay, or an exception from the job, ends the repetition: no further
                    // execution is scheduled.
                    nextExecutionDelay = wrappedCallable.getTimedJob().getNextExecutionDelay();
                } catch (Throwable e) {
                    log.error("Caught exception calling ITimedJob.getNextExecutionDelay() on Job with uuid [" + wrappedCallable.getStatus().getUUID() + "], job will not be scheduled", e);
                }
                synchronized (this) {
                    // A stopped scheduler schedules no further run: its shutdown cancels only the
                    // futures set before it.
                    if (jobs == null)
                        nextExecutionDelay = null;
                    if (nextExecutionDelay != null) {
                        if (log.isDebugEnabled())
                            log.debug("Scheduling job with uuid [{}] with delay [{}s].",wrappedCallable.getStatus().getUUID(), nextExecutionDelay * 1.e-3);
                        wrappedCallable.getStatus().setFuture(scheduledExecutorService.schedule(wrappedCallable, nextExecutionDelay, TimeUnit.MILLISECONDS));                    
                    } else {
                        if (log.isInfoEnabled())
                            log.info("Not scheduling job with uuid [{}] since it does not wish to do so.", wrappedCallable.getStatus().getUUID());                    
                    }
                }
                return nextExecutionDelay;
            }
            else {
                // Timed jobs need schedule(), which only a ScheduledExecutorService offers; a
                // plain executor is rejected.
                String msg = "If a ITimedJob is passed to a OneTimeScheduler, a ScheduledExecutorService has to be used.";
                log.error(msg);
                throw new IllegalArgumentException(msg);                
            }
        }
    }

    public <V> UUID scheduleJob(final Callable<V> callable) {
        return scheduleJobInner(callable, callable);
    }

    public <V> void scheduleJob(final UUID id, final Callable<V> callable) {
        scheduleJobInner(id, callable, callable);
    }

    private <V> UUID scheduleJobInner(final Object delegate, final Callable<V> callable) {
        final UUID id = UUID.randomUUID();
        return scheduleJobInner(id, delegate, callable);
    }

    /**
     * The status is built outside the lock, but the started check and the duplicate-ID check
     * happen together under it. A duplicate ID leaves the existing entry untouched. Submission
     * happens after the lock is released; a failed one removes the entry again.
     */
    private <V> UUID scheduleJobInner(UUID id, final Object delegate, final Callable<V> callable) {
        if (log.isDebugEnabled())
            log.debug("Scheduling callable job [" + id + "].");
        final JobStatusImpl status = makeJobStatus(delegate, id);
        synchronized (this) {
            if (jobs == null)
                throw new IllegalStateException("Try to schedule a job on a stopped one-time scheduler.");
            final JobStatusImpl conflict = jobs.putIfAbsent(id, status);
            if (conflict != null)
                throw new IllegalArgumentException("Try to schedule job with duplicate ID [" + id + "]");
        }

        ITimedJob timedJob = null;
        if (delegate instanceof ITimedJob) {
            timedJob = (ITimedJob) delegate;
        }
        final WrappedCallable<V> wrappedCallable = new WrappedCallable<V>(callable, timedJob, status, propagateThreadLocals(delegate));
        final Long nextExecutionDelay;
        try {
            nextExecutionDelay = submitScheduledJobIfNecessary(wrappedCallable);
        } catch (final RuntimeException e) {
            // a job that was not submitted is not kept, so its ID stays free
            synchronized (this) {
                if (jobs != null)
                    jobs.remove(id);
            }
            throw e;
        }

        // record the delay of the first execution of a timed job
        if (nextExecutionDelay != null)
            status.setResult(null, nextExecutionDelay);
        return id;
    }

    public List<UUID> getAllJobsIds() {
        if (log.isDebugEnabled())
            log.debug("Called getAllJobsIds");
        synchronized (this) {
            if (jobs == null)
                return null;
            // The IDs are copied so the caller can iterate without holding the lock; null means
            // the scheduler is stopped.
            final Set<UUID> keys = jobs.keySet();
            final List<UUID> ret = new ArrayList<UUID>(keys.size());
            ret.addAll(keys);
            return ret;
        }
    }

    /**
     * Obtain the job status object at once with the lock held.
     * 
     * @param jobId
     *            the job Id
     * @return the job status
     */
    private JobStatusImpl getJobStatusImpl(final UUID jobId) {
        synchronized (this) {
            if (jobs == null)
                return null;
            return jobs.get(jobId);
        }
    }

    public IJobStatus getJobStatus(final UUID jobId) {
        synchronized (this) {
            if (jobs == null)
                return null;
            if (log.isDebugEnabled())
                log.debug("Called getJobStatus for job " + jobId + "(" + jobs.size() + " existing ("
                        + getNumberOfRunningJobs() + " running, " + getNumberOfFinishedJobs() + " finished)");
            // Returns the live status object, which keeps changing while the job runs; null if the
            // ID is unknown, already collected or the scheduler is stopped.
            return jobs.get(jobId);
        }
    }

    public IJobStatus waitForFinish(final UUID jobId) throws InterruptedException, ExecutionException {
        if (log.isDebugEnabled())
            log.debug("Called waitForFinish() for job " + jobId);
        // An unknown or already collected ID returns null without waiting.
        final JobStatusImpl status = getJobStatusImpl(jobId);
        if (status != null) {
            final Future<?> future = status.getFuture();
            // WrappedCallable.call() catches every Throwable, so this normally returns without an
            // ExecutionException even if the job failed; the failure is in the status. For a timed
            // job this waits only for the future current at this moment, and not at all while it has none.
            if (future != null)
                future.get();
        }
        return status;
    }

    public IJobStatus waitForFinish(final UUID jobId, final long timeoutMillis) throws InterruptedException,
            ExecutionException, TimeoutException {
        if (log.isDebugEnabled())
            log.debug("Called waitForFinish() for job " + jobId);
        final JobStatusImpl status = getJobStatusImpl(jobId);
        if (status != null) {
            final Future<?> future = status.getFuture();
            if (future != null)
                future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        return status;
    }

    public IJobStatus cancelJob(final UUID jobId, final boolean mayInterrupt) {
        if (log.isDebugEnabled())
            log.debug("Called cancelJob for job " + jobId + ", mayInterrupt is " + mayInterrupt);
        // For a timed job only the currently scheduled future is cancelled, if it has one.
        final JobStatusImpl status = getJobStatusImpl(jobId);
        if (status != null) {
            final Future<?> future = status.getFuture();
            if (future != null)
                future.cancel(mayInterrupt);
        }
        return status;
    }

    public IJobStatus purgeResult(final UUID jobId) {
    	if(log.isDebugEnabled())
    		log.debug("Called purgeResult for job " + jobId);
    	JobStatusImpl status = null;
    	synchronized (this) {
			status = jobs == null ? null : jobs.get(jobId);
			if(status != null) {
				// A job that is not done stays in the map and its status is still returned.
				if(status.isDone()) {
					jobs.remove(jobId);
					closeJob(jobId, status);
				}
				else {
					if(log.isDebugEnabled())
						log.debug("==> Not purging job [{}] since it is not yet done.", jobId);
				}
			}
		}
    	
    	return status;
    }

    /**
     * The executorService running tasks concurrently.
     * 
     * @return the executorService
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * The executorService running tasks concurrently.
     * 
     * @param executorService
     *            the executorService to set
     */
    public void setExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * The scheduled executor service to be used for garbage collection, if {@link #executorService} is not already a
     * {@link java.util.concurrent.ScheduledExecutorService}.
     * 
     * @return the gcService
     */
    public ScheduledExecutorService getGcService() {
        return gcService;
    }

    /**
     * The scheduled executor service to be used for garbage collection, if {@link #executorService} is not already a
     * {@link java.util.concurrent.ScheduledExecutorService}.
     * 
     * @param gcService
     *            the gcService to set
     */
    public void setGcService(final ScheduledExecutorService gcService) {
        if (ownGcService)
            throw new IllegalStateException(
                    "Cannot override internal garbage collector service after start() has been called.");
        this.gcService = gcService;
    }

    /**
     * The interval after which a full garbage collection run is enforced.
     * 
     * @return the gcInterval
     */
    public long getGcInterval() {
        return gcInterval;
    }

    /**
     * The interval after which a full garbage collection run is enforced.
     * 
     * @param gcInterval
     *            the gcInterval to set
     */
    public void setGcInterval(final long gcInterval) {
        this.gcInterval = gcInterval;
    }

    /**
     * The life time of the computation result before being garbage-collected.
     * 
     * @return the resultLifeTime
     */
    public long getResultLifeTime() {
        return resultLifeTime;
    }

    /**
     * The life time of the computation result before being garbage-collected.
     * 
     * @param resultLifeTime
     *            the resultLifeTime to set
     */
    public void setResultLifeTime(final long resultLifeTime) {
        this.resultLifeTime = resultLifeTime;
    }

    /**
     * The thread locals to propagate.
     * 
     * @return the threadLocalValues
     */
    public Map<String, Object> getThreadLocalValues() {
        return threadLocalValues;
    }

    /**
     * The thread locals to propagate.
     * 
     * @param threadLocalValues
     *            the threadLocalValues to set
     */
    public void setThreadLocalValues(final Map<String, Object> threadLocalValues) {
        this.threadLocalValues = threadLocalValues;
    }

}
