/*
 * Runs one job on the scheduler and prints its result. It then caches a temp file through one
 * bucket of the scratch file cache and finds it again through a second bucket for the same key.
 * Last it loads the package's messages for a locale. The scheduler gets its executor and is
 * started before any job is scheduled, and it is shut down before its executor.
 */
package org.evdevia.util.sched;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.sched.cache.IScratchBucket;
import org.evdevia.util.sched.impl.OneTimeSchedulerImpl;
import org.evdevia.util.sched.impl.SchedUtilMessages;
import org.evdevia.util.sched.impl.ScratchFileCacheImpl;

/**
 * The README's example: the scheduler, the scratch file cache and the package's messages, used as a caller would.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        final OneTimeSchedulerImpl scheduler = new OneTimeSchedulerImpl();
        scheduler.setExecutorService(executor);
        scheduler.start();
        // The job returns 6 * 7 = 42. waitForFinish blocks until the run is over, so getResult
        // prints 42.
        final UUID id = scheduler.scheduleJob(() -> 6 * 7);
        System.out.println("job " + id + " gave " + scheduler.waitForFinish(id).getResult());

        final ScratchFileCacheImpl cache = new ScratchFileCacheImpl();
        cache.setFileDeleter(File::delete);
        // A 10 MB limit leaves room for the five-byte file.
        cache.setCacheSizeMB(10);
        final File file = Files.writeString(Files.createTempFile("scratch", ".txt"), "hello").toFile();
        try (IScratchBucket bucket = cache.getBucket("report")) {
            // A null file means no earlier bucket provided one for this key, so this caller
            // provides it. Closing the bucket ends the claim on the key.
            if (bucket.getScratchFile() == null)
                bucket.provideScratchFile(file, "text/plain", "inline");
        }
        // The second bucket for the same key finds the file cached by the first, so the comparison
        // prints true.
        try (IScratchBucket bucket = cache.getBucket("report")) {
            System.out.println("next bucket for 'report' has the same file: "
                    + bucket.getScratchFile().getFile().equals(file));
        }
        // The cache test expects destroy to delete every cached file, so the temp file goes here.
        cache.destroy();

        final Messages messages = SchedUtilMessages.getMessages(Locale.GERMANY);
        System.out.println("package messages for " + Locale.GERMANY + ": " + messages.getClass().getSimpleName());

        scheduler.shutdown();
        executor.shutdown();
    }
}
