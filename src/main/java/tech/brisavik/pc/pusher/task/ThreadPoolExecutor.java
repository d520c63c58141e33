/*
 * Spring task executor that starts the measuring daemon on a new thread when performance logging
 * is enabled. It does so at the first submission and again at any submission after the daemon has
 * stopped.
 */
package tech.brisavik.pc.pusher.task;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NoArgsConstructor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import tech.brisavik.pc.pusher.config.PropertiesLoader;

@NoArgsConstructor
public class ThreadPoolExecutor extends ThreadPoolTaskExecutor {

    private final AtomicBoolean isPerformanceMeasureDaemonStarted = new AtomicBoolean(false);
    private final PerformanceMeasureDaemon daemon = new PerformanceMeasureDaemon(this);

    @Override
    public void execute(Runnable runnable) {
        super.execute(runnable);
        // compareAndSet lets only one caller start the daemon while it runs; the daemon resets the
        // flag once no tasks are active.
        if (PropertiesLoader.performanceLog && isPerformanceMeasureDaemonStarted.compareAndSet(false, true)) {
            new Thread(daemon).start();
        }
    }

    public void setPerformanceMeasureDaemonStarted(boolean isPerformanceMeasureDaemonStarted) {
        this.isPerformanceMeasureDaemonStarted.set(isPerformanceMeasureDaemonStarted);
    }
}
