/*
 * Brackets a target timestamp between two entries of a segment's time index, read whole from the
 * object store. It also holds the readFragment helper that OffsetIndexFetchRequest uses. search
 * scans entries in order and stops at the first whose timestamp reaches the target.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreResponse;

import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.storage.internals.log.TimestampOffset;

/** Reads a segment's time index (12-byte entries: timestamp, offset relative to the base offset). */
final class TimestampIndexFetchRequest {
    private static final int ENTRY_SIZE = 12;
    /** No index entry reaches the target. */
    static final TimestampOffset OPEN_END = new TimestampOffset(RecordBatch.NO_TIMESTAMP, Long.MAX_VALUE);

    static final class TierTimestampIndexResult {
        /** Every record up to this offset is older than the target. */
        final TimestampOffset startTimestampOffset;
        /** A record at or before this offset is at or after the target. */
        final TimestampOffset endTimestampOffset;

        TierTimestampIndexResult(TimestampOffset startTimestampOffset, TimestampOffset endTimestampOffset) {
            this.startTimestampOffset = startTimestampOffset;
            this.endTimestampOffset = endTimestampOffset;
        }
    }

    private TimestampIndexFetchRequest() {
    }

    static TierTimestampIndexResult fetchOffsetForTimestamp(CancellationContext ctx, TierObjectStore tierObjectStore,
            ObjectMetadata metadata, long targetTimestamp) throws IOException {
        return readFragment(tierObjectStore.getObjectStoreFragment(metadata, FragmentType.TIMESTAMP_INDEX, 0L),
                index -> search(index, metadata.baseOffset(), targetTimestamp));
    }

    static CompletableFuture<TierTimestampIndexResult> fetchOffsetForTimestampAsync(
            CancellationContext ctx, TierObjectStore tierObjectStore, ObjectMetadata metadata, long targetTimestamp) {
        return tierObjectStore.getObjectStoreFragmentAsync(metadata, FragmentType.TIMESTAMP_INDEX, 0L)
                .thenApply(response -> readFragment(response,
                        index -> search(index, metadata.baseOffset(), targetTimestamp)));
    }

    /**
     * Example with base 100 and entries (1000,0), (2000,10), (3000,20): target 2500 gives start
     * (2000,110) and end (3000,120). Target 500 gives start (NO_TIMESTAMP,100) and end (1000,100).
     * Target 4000 gives start (3000,120) and OPEN_END.
     */
    private static TierTimestampIndexResult search(ByteBuffer index, long baseOffset, long targetTimestamp) {
        // Before any entry is seen, the start is the base offset with no timestamp, so a target at
        // or before the first entry is bracketed from the segment's first record.
        TimestampOffset start = new TimestampOffset(RecordBatch.NO_TIMESTAMP, baseOffset);
        // The bound stops before a trailing partial entry.
        for (int i = 0; i + ENTRY_SIZE <= index.limit(); i += ENTRY_SIZE) {
            TimestampOffset entry = new TimestampOffset(index.getLong(i), baseOffset + index.getInt(i + 8));
            if (entry.timestamp() >= targetTimestamp) {
                return new TierTimestampIndexResult(start, entry);
            }
            start = entry;
        }
        return new TierTimestampIndexResult(start, OPEN_END);
    }

    static <T> T readFragment(TierObjectStoreResponse response, Function<ByteBuffer, T> search) {
        // The response is closed on every path. IOException becomes UncheckedIOException so that
        // search can run inside thenApply, which cannot throw checked exceptions.
        try (response) {
            return search.apply(ByteBuffer.wrap(response.getInputStream().readAllBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
