/*
 * Registers two timing sensors for offset-for-timestamp requests, each reporting an average and a
 * maximum in the TierFetcher group.
 */
package kafka.tier.fetcher;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Avg;
import org.apache.kafka.common.metrics.stats.Max;

public class TierFetcherMetrics {
    private static final String GROUP = "TierFetcher";
    private final Sensor queuedTimeMs;
    private final Sensor fetchOffsetForTimestampTotalTimeMs;

    public TierFetcherMetrics(Metrics metrics) {
        queuedTimeMs = sensor(metrics, "offset-for-timestamp-queued-time-ms");
        fetchOffsetForTimestampTotalTimeMs = sensor(metrics, "offset-for-timestamp-total-time-ms");
    }

    /**
     * Metrics.sensor returns the existing sensor of that name if there is one. The metrics are
     * named after it, e.g. offset-for-timestamp-queued-time-ms-avg. Avg reads NaN until something
     * is recorded.
     */
    private static Sensor sensor(Metrics metrics, String name) {
        Sensor sensor = metrics.sensor(name);
        sensor.add(metrics.metricName(name + "-avg", GROUP), new Avg());
        sensor.add(metrics.metricName(name + "-max", GROUP), new Max());
        return sensor;
    }

    public Sensor queuedTimeMs() {
        return queuedTimeMs;
    }

    public Sensor fetchOffsetForTimestampTotalTimeMs() {
        return fetchOffsetForTimestampTotalTimeMs;
    }
}
