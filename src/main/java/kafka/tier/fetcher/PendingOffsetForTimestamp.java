/*
 * Holds the state of one offset-for-timestamp request that TierFetcher runs as a Runnable;
 * subclasses supply run. Results and errors are kept per partition in concurrent maps that the
 * task's threads fill. The completion callback gets one key for each partition in timestamps. A
 * CancellationContext is set by cancel and read by fetchable, and cancel also asks the owner to
 * drop the task from its queue.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.TierUnfetchedTimestampAndOffset;

import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kafka.tier.store.TierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.record.FileRecords;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;
import org.apache.kafka.server.purgatory.TopicPartitionOperationKey;
import org.slf4j.Logger;

public abstract class PendingOffsetForTimestamp implements Runnable {
    protected final Logger log;
    protected final CancellationContext cancellationContext;
    protected final TierObjectStore tierObjectStore;
    protected final Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps;
    protected final Optional<TierFetcherMetrics> tierFetcherMetrics;
    protected final Time time;
    protected final Uuid requestId;
    protected final long creationTimeMs;
    protected final TierSegmentReader reader = new TierSegmentReader();
    /**
     * ConcurrentHashMap takes no null values, so a partition without an answer simply has no key,
     * and get returns null for it.
     */
    protected final Map<TopicPartition, FileRecords.TimestampAndOffset> results = new ConcurrentHashMap<>();
    private final Map<TopicPartition, Throwable> errors = new ConcurrentHashMap<>();
    private final Consumer<DelayedOperationKey> fetchCompletionCallback;
    private final Consumer<Runnable> fetchCancellationCallback;

    PendingOffsetForTimestamp(CancellationContext cancellationContext, TierObjectStore tierObjectStore,
            Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
            Optional<TierFetcherMetrics> tierFetcherMetrics, Consumer<DelayedOperationKey> fetchCompletionCallback,
            Time time, Uuid requestId, String logPrefixFormat, Consumer<Runnable> fetchCancellationCallback) {
        // logPrefixFormat takes the request id through String.format; the trailing space separates
        // the prefix from each message.
        this.log = new LogContext(String.format(logPrefixFormat, requestId) + " ").logger(getClass());
        this.cancellationContext = cancellationContext;
        this.tierObjectStore = tierObjectStore;
        this.timestamps = timestamps;
        this.tierFetcherMetrics = tierFetcherMetrics;
        this.fetchCompletionCallback = fetchCompletionCallback;
        this.time = time;
        this.requestId = requestId;
        // Taken when the task is built, which TierFetcher does on the caller's thread before
        // queueing it.
        this.creationTimeMs = time.hiResClockMs();
        this.fetchCancellationCallback = fetchCancellationCallback;
    }

    /**
     * Here the answer depends only on the shared flag, so after cancel every partition reads as
     * not fetchable.
     */
    protected boolean fetchable(TopicPartition topicPartition) {
        return !cancellationContext.isCancelled();
    }

    protected void putOffsetResult(TopicPartition topicPartition, Optional<Long> offset, long targetTimestamp) {
        // The stored timestamp is the target, not the found record's; an empty offset stores
        // nothing.
        offset.ifPresent(o -> results.put(topicPartition,
                new FileRecords.TimestampAndOffset(targetTimestamp, o, Optional.empty())));
    }

    protected void handlePartitionError(TopicPartition topicPartition,
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset, Throwable error) {
        // Unwraps down to the first real cause, e.g. CompletionException around
        // UncheckedIOException around NoSuchFileException gives the NoSuchFileException. The
        // exact-class test keeps RuntimeException subclasses, and a wrapper with no cause is kept
        // as it is.
        while ((error instanceof CompletionException || error instanceof UncheckedIOException
                || error.getClass() == RuntimeException.class) && error.getCause() != null) {
            error = error.getCause();
        }
        log.warn("Failed to find offset for timestamp {} of {} in {}", tierTimestampAndOffset.timestamp,
                topicPartition, tierTimestampAndOffset.metadata, error);
        // A later error for the same partition replaces the earlier one.
        errors.put(topicPartition, error);
    }

    protected void complete() {
        // Signals every requested partition, whether it got a result, an error or neither.
        timestamps.keySet().forEach(tp -> fetchCompletionCallback.accept(new TopicPartitionOperationKey(tp)));
    }

    /** Cancels the request and drops it from the queue if it has not started. */
    public void cancel() {
        // The flag is set first so that a task already running sees it. The callback
        // (executor::remove in TierFetcher) only affects a task that is still queued, which then
        // never runs.
        cancellationContext.cancel();
        fetchCancellationCallback.accept(this);
    }

    public Map<TopicPartition, FileRecords.TimestampAndOffset> results() {
        return results;
    }

    public Map<TopicPartition, Throwable> errors() {
        return errors;
    }
}
