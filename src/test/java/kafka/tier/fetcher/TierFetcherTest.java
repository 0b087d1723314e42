/*
 * Runs offset-for-timestamp lookups through TierFetcher against one segment tiered for two
 * partitions. Answers are compared with LogSegment's own search, for both task variants. It also
 * checks that one partition's failure stays that partition's error, and that a cancelled queued
 * request gives no results and no completion keys. The segment, store and objects map are built
 * once and shared by every test.
 */
package kafka.tier.fetcher;

import static org.junit.jupiter.api.Assertions.*;

import example.Example;
import io.confluent.kafka.storage.tier.TierUnfetchedTimestampAndOffset;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import kafka.tier.store.LocalTierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;
import org.apache.kafka.server.purgatory.TopicPartitionOperationKey;
import org.apache.kafka.storage.internals.log.LogSegment;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TierFetcherTest {
    static final TopicPartition TP0 = new TopicPartition("events", 0);
    static final TopicPartition TP1 = new TopicPartition("events", 1);
    /**
     * Static, so the one directory serves the shared segment for the whole class.
     */
    @TempDir
    static Path dir;
    static LogSegment segment;
    static LocalTierObjectStore store;
    static Map<TopicPartition, ObjectMetadata> objects;
    /**
     * A new Metrics for each test instance, shared by all the fetchers that test creates.
     */
    final Metrics metrics = new Metrics();

    @BeforeAll
    static void tierSegment() throws IOException {
        segment = Example.writeSegment(dir.resolve("log").toFile());
        store = new LocalTierObjectStore(dir);
        objects = Example.tierSegment(store, segment);
    }

    @AfterAll
    static void close() {
        store.close();
    }

    private PendingOffsetForTimestamp lookup(int parallelism, Map<TopicPartition, ObjectMetadata> objects, long target) {
        // The fetcher is closed, which calls shutdownNow, as soon as Example.lookup returns;
        // results are then read from the returned task.
        try (TierFetcher fetcher = new TierFetcher(store, metrics, Time.SYSTEM, 1, parallelism)) {
            return Example.lookup(fetcher, objects, segment.size(), target);
        }
    }

    /**
     * Parallelism 1 selects the sync task and 2 the async one.
     */
    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void findsTheSegmentsAnswerAndRecordsBothMetrics(int parallelism) throws IOException {
        // Before, at a batch start, inside a batch, between index entries, last record, after.
        for (long target : new long[] {0, Example.timestampOf(10), Example.timestampOf(23) - 5,
            Example.timestampOf(37), Example.timestampOf(49), Example.timestampOf(49) + 1}) {
            // LogSegment.findOffsetByTimestamp gives the reference answer; both partitions hold
            // this segment, so both expect it.
            Optional<Long> expected = segment.findOffsetByTimestamp(target, Example.BaseOffset()).map(t -> t.offset);
            PendingOffsetForTimestamp pending = lookup(parallelism, objects, target);
            for (TopicPartition tp : List.of(TP0, TP1)) {
                // A missing result maps to empty, which must match an empty expectation.
                assertEquals(expected, Optional.ofNullable(pending.results().get(tp)).map(t -> t.offset), "at " + target);
            }
        }
        for (String name : List.of("offset-for-timestamp-queued-time-ms", "offset-for-timestamp-total-time-ms")) {
            // An Avg with no samples reads NaN, so this shows that each sensor recorded at least
            // once.
            assertFalse(((Double) metrics.metric(metrics.metricName(name + "-avg", "TierFetcher")).metricValue()).isNaN());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2})
    void missingObjectIsThatPartitionsError(int parallelism) {
        // A copy, so the shared static map stays unchanged.
        Map<TopicPartition, ObjectMetadata> withMissing = new HashMap<>(objects);
        // A random object id has no files in the store, so reading it fails.
        withMissing.put(TP0, new ObjectMetadata(TP0, Uuid.randomUuid(), Example.BaseOffset()));
        PendingOffsetForTimestamp pending = lookup(parallelism, withMissing, Example.timestampOf(23));
        assertInstanceOf(IOException.class, pending.errors().get(TP0));
        // TP1 is still answered although TP0 failed.
        assertEquals(Set.of(TP1), pending.results().keySet());
        assertEquals(123L, pending.results().get(TP1).offset);
    }

    @Test
    void cancelledRequestGivesNoResultsAndCompletionHasAKeyPerPartition() throws Exception {
        // A thread-safe list, since the callbacks run on the fetcher's thread.
        List<DelayedOperationKey> keys = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        // Counts the first request's two completion keys.
        CountDownLatch done = new CountDownLatch(2);
        Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps = new HashMap<>();
        objects.forEach((tp, metadata) -> timestamps.put(tp,
                new TierUnfetchedTimestampAndOffset(0L, metadata, segment.size(), 1 << 20)));
        try (TierFetcher fetcher = new TierFetcher(store, metrics, Time.SYSTEM, 1, 1)) {
            // The first request holds the fetcher's only thread until the second is cancelled.
            PendingOffsetForTimestamp first = fetcher.fetchOffsetForTimestamp(timestamps, key -> {
                keys.add(key);
                done.countDown();
                // Blocking here holds the pool's only thread, which keeps the second request
                // queued.
                assertDoesNotThrow(() -> release.await());
            });
            PendingOffsetForTimestamp cancelled = fetcher.fetchOffsetForTimestamp(timestamps, keys::add);
            // Cancelled while still queued, so it is removed and never runs.
            cancelled.cancel();
            release.countDown();
            done.await();
            assertEquals(2, first.results().size());
            assertTrue(cancelled.results().isEmpty());
            assertEquals(Set.of(new TopicPartitionOperationKey(TP0), new TopicPartitionOperationKey(TP1)), Set.copyOf(keys));
            // A count of two rules out keys from the cancelled request, which the set check alone
            // would hide.
            assertEquals(2, keys.size());
        }
    }
}
