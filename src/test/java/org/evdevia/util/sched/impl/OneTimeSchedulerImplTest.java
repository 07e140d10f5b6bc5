/*
 * Unit tests of OneTimeSchedulerImpl on a one-thread scheduled executor. They cover callables,
 * runnables and joinpoints, caller-chosen UUIDs, repeating timed jobs, thread-local propagation,
 * statuses that carry a callback, listing, cancelling and purging, garbage collection of finished
 * jobs, and shutdown with restart. Each test gets a freshly started scheduler from setUp, and
 * tearDown stops both it and the executor at once. With a single pool thread, a job blocked on a
 * latch keeps every later job pending, and the cancel and shutdown tests rely on that.
 */
package org.evdevia.util.sched.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.lang.reflect.AccessibleObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.Destroyable;

import org.aopalliance.intercept.Joinpoint;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.sched.HasCallback;
import org.evdevia.util.sched.IJobStatus;
import org.evdevia.util.sched.ITimedJob;
import org.evdevia.util.sched.api.ILoggingCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OneTimeSchedulerImplTest {

    /**
     * The key under which the tests expect a job's ILoggingCallback to be bound on its thread.
     */
    private static final String LOGGING_KEY = "org.evdevia.util.sched::ILoggingCallback";

    private ScheduledExecutorService executor;

    private OneTimeSchedulerImpl scheduler;

    /** A job whose result is Closeable and which is itself Destroyable, recording both. */
    private static class CleanedUpJob implements Callable<Closeable>, Destroyable {
        /**
         * Set when the scheduler closes the Closeable result. The GC test expects this only after
         * the result's life time has passed.
         */
        final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Set by destroy. The GC and shutdown tests expect the scheduler to call it.
         */
        final AtomicBoolean destroyed = new AtomicBoolean();

        public Closeable call() {
            return () -> closed.set(true);
        }

        @Override
        public void destroy() {
            destroyed.set(true);
        }
    }

    /** A job that carries a logging callback and reports the thread-local values it sees. */
    private static class CallbackJob implements Callable<List<Object>>, HasCallback<ILoggingCallback> {
        final ILoggingCallback callback = new ILoggingCallback() {
        };

        /**
         * The three keys are read on the job's own thread, so the result shows what was bound
         * there: the configured value, the value from the scheduling thread, and the callback.
         */
        public List<Object> call() {
            return Arrays.asList(ThreadLocalManager.getBoundResource("fixed"),
                    ThreadLocalManager.getBoundResource("inherited"), ThreadLocalManager.getBoundResource(LOGGING_KEY));
        }

        public ILoggingCallback getCallback() {
            return callback;
        }
    }

    @Before
    public void setUp() {
        // A single thread, so jobs run strictly one after another.
        executor = Executors.newScheduledThreadPool(1);
        scheduler = newScheduler();
        scheduler.start();
    }

    @After
    public void tearDown() {
        // shutdownNow on both, so a job still waiting on a latch cannot keep the pool thread busy
        // into the next test.
        scheduler.shutdownNow();
        executor.shutdownNow();
    }

    /**
     * The scheduler is left unstarted; the start-guard assertion depends on that.
     */
    private OneTimeSchedulerImpl newScheduler() {
        final OneTimeSchedulerImpl s = new OneTimeSchedulerImpl();
        s.setExecutorService(executor);
        return s;
    }

    /**
     * Polls every 5 ms for up to 5 s. assertTrue fails the test once the deadline has passed and
     * the condition is still false.
     */
    private static void awaitTrue(final Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * Occupies the only pool thread. The job counts down started when it begins, then waits for
     * release before returning "released".
     */
    private UUID scheduleBlocking(final CountDownLatch started, final CountDownLatch release) {
        return scheduler.scheduleJob(() -> {
            started.countDown();
            release.await();
            return "released";
        });
    }

    @Test
    public void runsCallableRunnableAndJoinpoint() throws Exception {
        final UUID callable = scheduler.scheduleJob(() -> "called");
        assertEquals("called", scheduler.waitForFinish(callable).getResult());

        final AtomicBoolean ran = new AtomicBoolean();
        // The timed overload waits up to 5000 ms for the runnable's status.
        final IJobStatus runnable = scheduler.waitForFinish(scheduler.scheduleJob(() -> ran.set(true)), 5000);
        assertTrue(ran.get());
        assertTrue(runnable.isDone());
        assertFalse(runnable.isRunning());

        final UUID joinpoint = scheduler.scheduleJob(new Joinpoint() {
            public Object proceed() {
                return "proceeded";
            }

            public Object getThis() {
                return null;
            }

            public AccessibleObject getStaticPart() {
                return null;
            }
        });
        assertEquals("proceeded", scheduler.waitForFinish(joinpoint, 5000).getResult());

        final IllegalStateException failure = new IllegalStateException("failed");
        // The test expects the very exception the job threw to appear as the status exception,
        // with a null result.
        final IJobStatus failed = scheduler.waitForFinish(scheduler.scheduleJob(() -> {
            throw failure;
        }));
        assertSame(failure, failed.getException());
        assertNull(failed.getResult());
        // An unknown UUID gives null rather than an exception.
        assertNull(scheduler.waitForFinish(UUID.randomUUID()));
    }

    @Test
    public void schedulesUnderCallersUuidOnceAndOnlyWhenStarted() throws Exception {
        final UUID id = UUID.randomUUID();
        scheduler.scheduleJob(id, () -> "first");
        assertEquals(id, scheduler.waitForFinish(id).getUUID());
        // Reusing a UUID is rejected, and the first job's status stays as it was.
        assertThrows(IllegalArgumentException.class, () -> scheduler.scheduleJob(id, () -> "second"));
        assertEquals("first", scheduler.getJobStatus(id).getResult());
        // The test expects an exception both from a second start and from scheduling on a
        // scheduler that was never started.
        assertThrows(IllegalStateException.class, scheduler::start);
        assertThrows(IllegalStateException.class, () -> newScheduler().scheduleJob(() -> "never"));
    }

    /** Asked for a delay before the first run and after each run: 200ms, 1ms, then none. */
    private static class TimedJob implements Callable<Integer>, ITimedJob {
        /**
         * The delays are polled once before the first run (200) and after each run (1, then null),
         * so exactly two runs happen. An empty list also polls null.
         */
        final LinkedList<Long> delays = new LinkedList<>(Arrays.asList(200L, 1L, null));
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * With a count of zero, await returns at once unless a test swaps in a latch of one.
         */
        CountDownLatch release = new CountDownLatch(0);

        public Integer call() throws InterruptedException {
            started.countDown();
            release.await();
            return runs.incrementAndGet();
        }

        public Long getNextExecutionDelay() {
            return delays.poll();
        }
    }

    @Test
    public void timedJobRunsAgainUntilItGivesNoDelay() throws Exception {
        final TimedJob job = new TimedJob();
        final IJobStatus status = scheduler.getJobStatus(scheduler.scheduleJob(job));
        // The delay is asked when the job is scheduled, so the status shows 200 before anything
        // runs.
        assertEquals(Long.valueOf(200), status.getNextExecutionDelay());
        assertFalse(status.isDone());
        awaitTrue(status::isDone);
        // The job runs after 200 ms and again after 1 ms. The null polled after the second run
        // ends the repetition, so runs is 2 and the result is 2.
        assertEquals(2, job.runs.get());
        assertEquals(2, status.getResult());
        assertNull(status.getNextExecutionDelay());

        final TimedJob declining = new TimedJob();
        // With an empty list, the very first poll gives null.
        declining.delays.clear();
        final UUID never = scheduler.scheduleJob(declining);
        // cancelJob is expected to return the same status object that getJobStatus gives.
        assertSame(scheduler.getJobStatus(never), scheduler.cancelJob(never, true));
        // A timed job that declines its first run is expected never to count as done, with or
        // without a timeout, and never to run.
        assertFalse(scheduler.waitForFinish(never).isDone());
        assertFalse(scheduler.waitForFinish(never, 10).isDone());
        assertEquals(0, declining.runs.get());

        final TimedJob stopped = new TimedJob();
        // A first delay of 0 starts the run at once, and a release latch of one keeps it inside
        // call until after shutdown.
        stopped.delays.set(0, 0L);
        stopped.release = new CountDownLatch(1);
        final IJobStatus running = scheduler.getJobStatus(scheduler.scheduleJob(stopped));
        stopped.started.await();
        scheduler.shutdown();
        stopped.release.countDown();
        awaitTrue(() -> running.getResult() != null);
        // Leaves time for the second run that the 1 ms delay would bring. runs staying at 1 shows
        // that shutdown ended the repetition.
        Thread.sleep(100);
        assertEquals(1, stopped.runs.get());

        // A plain single-thread executor, not a ScheduledExecutorService. The test expects timed
        // jobs to be refused there with IllegalArgumentException.
        final OneTimeSchedulerImpl plain = new OneTimeSchedulerImpl();
        plain.setExecutorService(Executors.newSingleThreadExecutor());
        plain.start();
        try {
            assertThrows(IllegalArgumentException.class, () -> plain.scheduleJob(new TimedJob()));
        } finally {
            plain.shutdownNow();
            // The test created this executor, so it shuts it down itself.
            plain.getExecutorService().shutdownNow();
        }
    }

    @Test
    public void propagatesThreadLocalsIntoTheJobAndUnbindsThem() throws Exception {
        final Map<String, Object> values = new HashMap<>();
        // The test expects a non-null value to be bound as is on the job's thread.
        values.put("fixed", "configured");
        // For keys mapped to null, the job is expected to see what the scheduling thread had
        // bound. For the logging key, it is expected to see the job's callback.
        values.put("inherited", null);
        values.put(LOGGING_KEY, null);
        scheduler.setThreadLocalValues(values);
        final CallbackJob job = new CallbackJob();
        ThreadLocalManager.bindResource("inherited", "from caller");
        final UUID id;
        try {
            id = scheduler.scheduleJob(job);
        } finally {
            // The value is unbound right after scheduling, so seeing it in the job shows it was
            // captured at scheduling time.
            ThreadLocalManager.unbindResource("inherited");
        }
        assertEquals(Arrays.asList("configured", "from caller", job.callback), scheduler.waitForFinish(id).getResult());

        // With no map configured, the job is expected to see nothing, and nothing is left behind
        // on the pool thread from the earlier job.
        scheduler.setThreadLocalValues(null);
        final IJobStatus after = scheduler.waitForFinish(scheduler.scheduleJob(new CallbackJob()));
        assertEquals(Arrays.asList(null, null, null), after.getResult());
    }

    @Test
    public void statusOfHasCallbackJobGivesItsCallback() throws Exception {
        final CallbackJob job = new CallbackJob();
        final IJobStatus status = scheduler.waitForFinish(scheduler.scheduleJob(job));
        // The status itself implements HasCallback and hands back the job's own callback.
        assertSame(job.callback, ((HasCallback<?>) status).getCallback());
        // A job without a callback gets a status that is not a HasCallback.
        assertFalse(scheduler.waitForFinish(scheduler.scheduleJob(() -> "plain")) instanceof HasCallback);
    }

    @Test
    public void listsCancelsAndPurgesJobs() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final UUID running = scheduleBlocking(started, release);
        final AtomicBoolean pendingRan = new AtomicBoolean();
        final UUID pending = scheduler.scheduleJob(() -> pendingRan.set(true));
        // Once the blocking job holds the only thread, the second job is surely still pending.
        started.await();
        assertTrue(scheduler.getAllJobsIds().containsAll(Arrays.asList(running, pending)));

        // Cancelling a pending job is expected to report it done at once.
        assertTrue(scheduler.cancelJob(pending, false).isDone());
        // Purging a job that is still running is expected to leave it listed and not done.
        assertFalse(scheduler.purgeResult(running).isDone());
        assertTrue(scheduler.getAllJobsIds().contains(running));

        release.countDown();
        scheduler.waitForFinish(running);
        // After the job finishes, purge returns its final status and drops its id from the list.
        assertEquals("released", scheduler.purgeResult(running).getResult());
        assertFalse(scheduler.getAllJobsIds().contains(running));
        // The cancelled job never ran.
        assertFalse(pendingRan.get());
    }

    @Test
    public void garbageCollectsFinishedJobsAfterTheirLifeTime() throws Exception {
        // The scheduler is stopped before the GC interval (20 ms) and the result life time (300
        // ms) are changed, then started again.
        scheduler.shutdown();
        scheduler.setGcInterval(20);
        scheduler.setResultLifeTime(300);
        scheduler.start();
        final CleanedUpJob job = new CleanedUpJob();
        final UUID id = scheduler.scheduleJob(job);
        scheduler.waitForFinish(id);
        // Just after finishing, well inside its 300 ms life time, the result is still open.
        assertFalse(job.closed.get());
        // Once the status is gone, the result is expected to be closed and the job destroyed.
        awaitTrue(() -> scheduler.getJobStatus(id) == null);
        assertTrue(job.closed.get());
        assertTrue(job.destroyed.get());
    }

    @Test
    public void shutdownCancelsPendingJobsClosesAllAndAllowsRestart() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the only thread, so the CleanedUpJob stays pending.
        scheduleBlocking(started, release);
        final CleanedUpJob job = new CleanedUpJob();
        final IJobStatus pending = scheduler.getJobStatus(scheduler.scheduleJob(job));
        started.await();

        // Shutdown is expected to cancel and destroy the pending job, drop every status, and
        // return null rather than an empty list of ids.
        scheduler.shutdown();
        assertTrue(pending.isDone());
        assertTrue(job.destroyed.get());
        assertNull(scheduler.getJobStatus(pending.getUUID()));
        assertNull(scheduler.getAllJobsIds());

        // Frees the shared one-thread executor before the restart, so the new job can run.
        release.countDown();
        scheduler.start();
        assertEquals("again", scheduler.waitForFinish(scheduler.scheduleJob(() -> "again")).getResult());
    }
}
