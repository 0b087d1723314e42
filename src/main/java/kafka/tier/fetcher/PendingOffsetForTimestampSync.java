/*
 * Looks up an offset for each partition's target timestamp in its tiered segment object, one
 * partition at a time on the calling thread, using blocking object-store calls. For each entry it
 * reads the timestamp index for a start offset and maps that to a byte position with the offset
 * index. It then scans the segment from there with reader and records the result. Each stage is
 * gated on fetchable, and an exception for one partition goes to handlePartitionError so the loop
 * continues; metrics, logging and complete follow once all entries are done.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.TierUnfetchedTimestampAndOffset;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;
import org.apache.kafka.storage.internals.log.OffsetPosition;
import org.apache.kafka.storage.internals.log.TimestampOffset;

public class PendingOffsetForTimestampSync extends PendingOffsetForTimestamp {

    PendingOffsetForTimestampSync(CancellationContext cancellationContext,
                                  TierObjectStore tierObjectStore,
                                  Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
                                  Optional<TierFetcherMetrics> tierFetcherMetrics,
                                  Consumer<DelayedOperationKey> fetchCompletionCallback,
                                  Time time,
                                  Consumer<Runnable> fetchCancellationCallback) {
        // A fresh random Uuid per instance is passed to the superclass with this class's name
        // format.
        super(cancellationContext, tierObjectStore, timestamps, tierFetcherMetrics, fetchCompletionCallback,
                time, Uuid.randomUuid(), "PendingOffsetForTimestampSync(%s)",
                fetchCancellationCallback);
    }

    @Override
    public void run() {
        log.debug("Starting offsetForTimestamp. requestId={}, timestamps={}.", requestId, timestamps);

        long executionStartTimeMs = time.hiResClockMs();
        // Time between creationTimeMs and the start of run, recorded as queue time when metrics
        // are present.
        long queuedTimeMs = executionStartTimeMs - creationTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.queuedTimeMs()
                .record(queuedTimeMs));

        for (Map.Entry<TopicPartition, TierUnfetchedTimestampAndOffset> entry: timestamps.entrySet()) {
            TopicPartition topicPartition = entry.getKey();
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset = entry.getValue();
            ObjectMetadata objectMetadata = tierTimestampAndOffset.metadata;
            long targetTimestamp = tierTimestampAndOffset.timestamp;

            try {
                // fetchable is checked again before each blocking stage, so a partition that stops
                // being fetchable between stages skips the remaining object-store reads and gets
                // no result.
                if (fetchable(topicPartition)) {
                    // Only the start offset from the timestamp index is used, unlike the async
                    // search, which also reads the end offset to bound the segment fetch.
                    TimestampOffset indexOffsetTimestamp = TimestampIndexFetchRequest
                            .fetchOffsetForTimestamp(
                                    cancellationContext,
                                    tierObjectStore,
                                    objectMetadata,
                                    targetTimestamp).startTimestampOffset;

                    if (fetchable(topicPartition)) {
                        OffsetPosition offsetPosition = OffsetIndexFetchRequest
                                                .fetchOffsetPositionForStartingOffset(
                                                        cancellationContext,
                                                        tierObjectStore,
                                                        objectMetadata,
                                                        indexOffsetTimestamp.offset()
                                                ).startOffsetPosition;

                        if (fetchable(topicPartition)) {
                            // Unbounded fetch from offsetPosition to the end of the segment.
                            try (TierObjectStoreResponse response =
                                         tierObjectStore.getObjectStoreFragment(objectMetadata,
                                                 FragmentType.SEGMENT,
                                                 Long.valueOf(offsetPosition.position()))) {
                                // The response is closed by try-with-resources after the scan,
                                // whether it returns or throws.
                                Optional<Long> offsetOpt = reader.offsetForTimestamp(cancellationContext,
                                        response.getInputStream(), targetTimestamp,
                                        tierTimestampAndOffset.objectSize, tierTimestampAndOffset.maxRecordBodySize);
                                putOffsetResult(topicPartition, offsetOpt, targetTimestamp);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catching inside the loop keeps one partition's failure from stopping the search
                // of the remaining partitions.
                handlePartitionError(topicPartition, tierTimestampAndOffset, e);
            }
        }

        long timeTakenMs = time.hiResClockMs() - executionStartTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.fetchOffsetForTimestampTotalTimeMs()
                .record(timeTakenMs));

        String logMsg = String.format("Complete PendingOffsetForTimestampSync for %d partitions, requestId=%s, "
                +  "queuedTimeMs=%d, executionTimeMs=%d", results.size(),
                requestId.toString(), queuedTimeMs, timeTakenMs);
        // Example: a run of 6200 ms is logged at info, one of 300 ms at debug.
        if (timeTakenMs > 5000L) {
            log.info(logMsg);
        } else {
            log.debug(logMsg);
        }
        // Called once after every entry has been handled, so no partition is still being searched.
        complete();
    }
}
