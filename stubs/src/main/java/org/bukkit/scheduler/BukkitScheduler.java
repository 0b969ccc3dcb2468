// Stand-in for the Bukkit API (no registry serves it): asynchronous tasks run on a pool, main-thread
// tasks wait in a queue that the host's main thread runs.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Scheduler-async");
        thread.setDaemon(true);
        return thread;
    });
    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final AtomicInteger running = new AtomicInteger();

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        running.incrementAndGet();
        async.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    public void runTask(Plugin plugin, Runnable task) {
        mainThread.add(task);
    }

    /** The next main-thread task, or null when none comes within the wait. */
    public Runnable pollMainThreadTask(long millis) throws InterruptedException {
        return mainThread.poll(millis, TimeUnit.MILLISECONDS);
    }

    public boolean hasRunningAsyncTasks() {
        return running.get() > 0;
    }

    public void shutdown() {
        async.shutdownNow();
    }
}
