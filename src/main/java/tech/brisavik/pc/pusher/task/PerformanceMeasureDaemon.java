/*
 * Logs push throughput at a fixed period while its executor has active tasks, then clears the
 * executor's started flag so the next submission can launch it again. Each cycle sleeps one period
 * and counts the entries TaskPerformanceMeasuringCache collected. It adds that count to running
 * totals, logs per-period and all-time averages, and empties the cache for the next period.
 */
package tech.brisavik.pc.pusher.task;

import java.io.Serializable;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import tech.brisavik.pc.pusher.config.PropertiesLoader;

@RequiredArgsConstructor
@Slf4j
public class PerformanceMeasureDaemon implements Serializable, Runnable {

    private final ThreadPoolExecutor taskExecutor;

    /**
     * These totals persist across restarts, because the executor reuses one daemon instance.
     */
    private double sentTotal;
    private long sumProcessLasted;

    private static final long LOGGING_PERIOD = PropertiesLoader.performanceLogPeriod;

    @Override
    @SneakyThrows
    public void run() {
        while (taskExecutor.getActiveCount() > 0) {
            Thread.sleep(LOGGING_PERIOD);
            int pushCount = TaskPerformanceMeasuringCache.sizeOf();
            double activeCount = taskExecutor.getActiveCount();
            sentTotal += pushCount;
            sumProcessLasted += LOGGING_PERIOD;
            // Example: a 10000 ms period with 400 pushes gives 25 ms per push; with zero pushes
            // the double division yields Infinity.
            double millisPerPush = (double) LOGGING_PERIOD / pushCount;
            double averageAllTime = sumProcessLasted / sentTotal;
            String message = String.format("\n" +
                    "Active counts: %.0f \n" +
                    "Total pushes sent: %.0f \n" +
                    "Sent per %d millis: %d \n" +
                    "Average sending time for one push for all time: %.2f millis\n" +
                    "Average sending time for one push for %d millis: %.2f millis\n",
                    activeCount, sentTotal, PropertiesLoader.performanceLogPeriod, pushCount, averageAllTime,
                    PropertiesLoader.performanceLogPeriod, millisPerPush);
            log.debug(message);
            TaskPerformanceMeasuringCache.clearCache();
        }
        taskExecutor.setPerformanceMeasureDaemonStarted(false);
    }
}
