/*
 * Builds one task per offset-for-timestamp request and queues it on a fixed thread pool. It picks
 * the async variant when offsetForTimestampParallelism is above one and the sync variant
 * otherwise, including for zero or negative values. Each task gets its own CancellationContext and
 * a callback that removes it from the pool's queue, so cancel can stop it before it starts.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.TierUnfetchedTimestampAndOffset;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kafka.tier.store.TierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;

/** Creates the offset-for-timestamp tasks and runs them on its own threads. */
public class TierFetcher implements AutoCloseable {
    private final TierObjectStore tierObjectStore;
    private final Optional<TierFetcherMetrics> tierFetcherMetrics;
    private final Time time;
    private final int offsetForTimestampParallelism;
    private final ThreadPoolExecutor executor;

    public TierFetcher(TierObjectStore tierObjectStore, Metrics metrics, Time time, int numThreads,
                       int offsetForTimestampParallelism) {
        this.tierObjectStore = tierObjectStore;
        this.tierFetcherMetrics = Optional.of(new TierFetcherMetrics(metrics));
        this.time = time;
        this.offsetForTimestampParallelism = offsetForTimestampParallelism;
        // Core and maximum sizes are equal and the queue is unbounded, so requests beyond
        // numThreads wait in order instead of being rejected.
        this.executor = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
    }

    /** Queues a lookup; the callback gets a key per partition once it is done. */
    public PendingOffsetForTimestamp fetchOffsetForTimestamp(
            Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
            Consumer<DelayedOperationKey> fetchCompletionCallback) {
        CancellationContext cancellationContext = new CancellationContext();
        // ThreadPoolExecutor.remove only removes a task still in the queue; a task already running
        // is left to see the cancellation flag.
        Consumer<Runnable> purgeCallback = executor::remove;
        PendingOffsetForTimestamp pending = offsetForTimestampParallelism > 1
                ? new PendingOffsetForTimestampAsync(cancellationContext, tierObjectStore, timestamps,
                        tierFetcherMetrics, fetchCompletionCallback, time, offsetForTimestampParallelism, purgeCallback)
                : new PendingOffsetForTimestampSync(cancellationContext, tierObjectStore, timestamps,
                        tierFetcherMetrics, fetchCompletionCallback, time, purgeCallback);
        executor.execute(pending);
        return pending;
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and drops queued ones without running them.
        executor.shutdownNow();
    }
}
