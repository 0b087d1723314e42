/*
 * Looks up an offset for each partition's target timestamp in its tiered segment object, running
 * up to parallelism partition searches at once on async object-store calls. run starts that many
 * chains. Each chain claims the next partition from a shared atomic index, runs the
 * timestamp-index, offset-index and segment-range stages, then claims another until the list runs
 * out. Per-partition failures go to handlePartitionError without breaking a chain, and run blocks
 * until every chain ends, then records metrics and calls complete.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.TierUnfetchedTimestampAndOffset;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;

public class PendingOffsetForTimestampAsync extends PendingOffsetForTimestamp {
    /**
     * Upper bound on concurrent chains; run starts min(parallelism, number of partitions) of them.
     */
    private final int parallelism;
    private final List<TopicPartition> partitionList;
    /**
     * Shared cursor into partitionList; getAndIncrement hands each chain a distinct index, so no
     * partition is searched twice.
     */
    private final AtomicInteger nextPartitionIndex = new AtomicInteger(0);

    PendingOffsetForTimestampAsync(CancellationContext cancellationContext,
                                   TierObjectStore tierObjectStore,
                                   Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps,
                                   Optional<TierFetcherMetrics> tierFetcherMetrics,
                                   Consumer<DelayedOperationKey> fetchCompletionCallback,
                                   Time time,
                                   int parallelism,
                                   Consumer<Runnable> fetchBacklogPurgeCallback) {
        super(cancellationContext, tierObjectStore, timestamps, tierFetcherMetrics, fetchCompletionCallback, time,
                Uuid.randomUuid(), "PendingOffsetForTimestampAsync(%s)", fetchBacklogPurgeCallback);
        this.parallelism = parallelism;
        this.partitionList = new ArrayList<>(timestamps.keySet());
    }

    @Override
    public void run() {
        log.debug("Starting offsetForTimestamp async, requestId={}, timestamps={}.", requestId, timestamps);

        long executionStartTimeMs = time.hiResClockMs();
        // Time between creationTimeMs and the start of run, recorded as queue time when metrics
        // are present.
        long queuedTimeMs = executionStartTimeMs - creationTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.queuedTimeMs()
                .record(queuedTimeMs));

        // Example: parallelism 4 with 10 partitions starts 4 chains that share the 10 searches;
        // with 2 partitions only 2 chains start; with none, allOf over an empty array completes at
        // once.
        int futureCnt = Math.min(parallelism, timestamps.size());
        List<CompletableFuture<Void>> futureList = new ArrayList<>(futureCnt);
        for (int i = 0; i < futureCnt; i++) {
            futureList.add(chainOffsetForTimestamp());
        }

        CompletableFuture<Void> completableFuture =
                CompletableFuture.allOf(futureList.toArray(new CompletableFuture[futureCnt]));
        // Blocks the calling thread until every chain has drained partitionList; a chain's future
        // completes normally even after a partition error, because searchOffsetForPartition
        // handles its own errors.
        completableFuture.join();

        long timeTakenMs = time.hiResClockMs() - executionStartTimeMs;
        tierFetcherMetrics.ifPresent(metrics -> metrics.fetchOffsetForTimestampTotalTimeMs()
                .record(timeTakenMs));

        String logMsg = String.format("Complete PendingOffsetForTimestampAsync for %d partitions, requestId=%s, "
                +  "queuedTimeMs=%d, executionTimeMs=%d", results.size(),
                requestId.toString(), queuedTimeMs, timeTakenMs);
        if (timeTakenMs > 5000L) {
            log.info(logMsg);
        } else {
            log.debug(logMsg);
        }
        // Reached only after join, so no search is still writing results.
        complete();
    }

    /**
     * Ends the chain with an already-completed future once the index passes the end; with 10
     * partitions and 4 chains, the four calls that draw indices 10 to 13 end the chains.
     */
    private CompletableFuture<Void> chainOffsetForTimestamp() {
        int partitionIndex = nextPartitionIndex.getAndIncrement();
        if (partitionIndex >= partitionList.size()) {
            return CompletableFuture.completedFuture(null);
        }
        TopicPartition partition = partitionList.get(partitionIndex);

        TierUnfetchedTimestampAndOffset tierTimestampAndOffset = timestamps.get(partition);
        CompletableFuture<Void> future = searchOffsetForPartition(partition, tierTimestampAndOffset);
        // The next partition is claimed only after this search finishes, so each chain has at most
        // one search in flight.
        return future.thenCompose(__ -> chainOffsetForTimestamp());
    }

    /**
     * Re-checks fetchable before each stage so a partition that stops being fetchable skips the
     * remaining reads; a skipped stage yields null, which later stages and handle treat as no
     * result.
     */
    private CompletableFuture<Void> searchOffsetForPartition(TopicPartition topicPartition,
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset) {
        ObjectMetadata objectMetadata = tierTimestampAndOffset.metadata;
        long targetTimestamp = tierTimestampAndOffset.timestamp;

        if (!fetchable(topicPartition)) {
            return CompletableFuture.completedFuture(null);
        }

        // The timestamp index narrows the target to a start and end offset, which the offset index
        // then maps to byte positions in the segment.
        return TimestampIndexFetchRequest.fetchOffsetForTimestampAsync(
                cancellationContext,
                tierObjectStore,
                objectMetadata,
                targetTimestamp
        ).thenCompose(timestampOffsets -> {
            if (!fetchable(topicPartition)) {
                return CompletableFuture.completedFuture(null);
            }
            return OffsetIndexFetchRequest.fetchOffsetPositionForStartingOffsetAsync(
                    cancellationContext,
                    tierObjectStore,
                    objectMetadata,
                    timestampOffsets.startTimestampOffset.offset(),
                    timestampOffsets.endTimestampOffset.offset()
            );
        }).thenCompose(offsetPositions -> {
            if (offsetPositions == null || !fetchable(topicPartition)) {
                return CompletableFuture.completedFuture(null);
            }
            return fetchSegmentRangeAndSearch(
                    objectMetadata,
                    offsetPositions,
                    targetTimestamp,
                    tierTimestampAndOffset
            );
        }).handle((offsetOpt, e) -> {
            // Returning null here turns any stage failure into a per-partition error while the
            // future still completes normally, so the chain moves on to the next partition.
            if (e != null) {
                handlePartitionError(topicPartition, tierTimestampAndOffset, e);
            } else if (offsetOpt != null) {
                putOffsetResult(topicPartition, offsetOpt, targetTimestamp);
            }
            return null;
        });
    }

    private CompletableFuture<Optional<Long>> fetchSegmentRangeAndSearch(
            ObjectMetadata objectMetadata,
            OffsetIndexFetchRequest.TierFetchOffsetIndexResult offsetPositions,
            long targetTimestamp,
            TierUnfetchedTimestampAndOffset tierTimestampAndOffset) {
        CompletableFuture<TierObjectStoreResponse> response;
        // With no end position the fetch runs from the start position to the end of the segment;
        // otherwise only the bytes between the two positions are fetched.
        if (offsetPositions.endOffsetPosition == null) {
            response = tierObjectStore.getObjectStoreFragmentAsync(
                    objectMetadata,
                    FragmentType.SEGMENT,
                    Long.valueOf(offsetPositions.startOffsetPosition.position()));

        } else {
            response = tierObjectStore.getObjectStoreFragmentAsync(
                    objectMetadata,
                    FragmentType.SEGMENT,
                    Long.valueOf(offsetPositions.startOffsetPosition.position()),
                    Long.valueOf(offsetPositions.endOffsetPosition.position()));
        }

        return response.thenApply(res -> {
            try {
                return reader.offsetForTimestamp(
                        cancellationContext,
                        res.getInputStream(),
                        targetTimestamp,
                        tierTimestampAndOffset.objectSize,
                        tierTimestampAndOffset.maxRecordBodySize);
            } catch (IOException ioe) {
                // The checked IOException cannot leave the lambda, so it is wrapped and surfaces
                // as the error seen by handle in searchOffsetForPartition.
                throw new RuntimeException(ioe);
            } finally {
                try {
                    // Runs whether the search returns or throws; a close failure is only logged,
                    // so it never replaces the search result or error.
                    res.close();
                } catch (Exception e) {
                    log.warn("failed to close TierObjectStoreResponse of SEGMENT byte range", e);
                }
            }
        });
    }
}
