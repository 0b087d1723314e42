/*
 * Turns a start offset, and for the async variant an end offset, into byte positions in a tiered
 * segment. It reads the whole offset index fragment and scans it in order. Both variants go
 * through TimestampIndexFetchRequest.readFragment, which loads the fragment into a buffer, runs
 * search on it and closes the response. The sync variant passes Long.MAX_VALUE as the end offset,
 * which no ordinary entry reaches, so its end position comes back null.
 */
package kafka.tier.fetcher;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import kafka.tier.store.TierObjectStore;

import org.apache.kafka.storage.internals.log.OffsetPosition;

/** Reads a segment's offset index (8-byte entries: relative offset, position of its batch). */
final class OffsetIndexFetchRequest {
    private static final int ENTRY_SIZE = 8;

    /**
     * startOffsetPosition is the last index entry at or below the start offset, or the base offset
     * at position 0 when there is no such entry.
     */
    static final class TierFetchOffsetIndexResult {
        final OffsetPosition startOffsetPosition;
        /** Null: read to the end of the segment. */
        final OffsetPosition endOffsetPosition;

        TierFetchOffsetIndexResult(OffsetPosition startOffsetPosition, OffsetPosition endOffsetPosition) {
            this.startOffsetPosition = startOffsetPosition;
            this.endOffsetPosition = endOffsetPosition;
        }
    }

    private OffsetIndexFetchRequest() {
    }

    static TierFetchOffsetIndexResult fetchOffsetPositionForStartingOffset(CancellationContext ctx,
            TierObjectStore tierObjectStore, ObjectMetadata metadata, long startOffset) throws IOException {
        return TimestampIndexFetchRequest.readFragment(
                tierObjectStore.getObjectStoreFragment(metadata, FragmentType.OFFSET_INDEX, 0L),
                index -> search(index, metadata.baseOffset(), startOffset, Long.MAX_VALUE));
    }

    static CompletableFuture<TierFetchOffsetIndexResult> fetchOffsetPositionForStartingOffsetAsync(
            CancellationContext ctx, TierObjectStore tierObjectStore, ObjectMetadata metadata,
            long startOffset, long endOffset) {
        return tierObjectStore.getObjectStoreFragmentAsync(metadata, FragmentType.OFFSET_INDEX, 0L)
                .thenApply(response -> TimestampIndexFetchRequest.readFragment(response,
                        index -> search(index, metadata.baseOffset(), startOffset, endOffset)));
    }

    /**
     * Example with base offset 100 and entries (0,0), (10,4096), (20,8192), (30,12288): start 115
     * with end 118 keeps start (110,4096). At the third entry 120 >= 118, so the end is the fourth
     * entry (130,12288).
     */
    private static TierFetchOffsetIndexResult search(ByteBuffer index, long baseOffset, long startOffset, long endOffset) {
        OffsetPosition start = new OffsetPosition(baseOffset, 0);
        // Integer division drops a trailing partial entry.
        int entries = index.limit() / ENTRY_SIZE;
        for (int i = 0; i < entries; i++) {
            OffsetPosition entry = entry(index, baseOffset, i);
            if (entry.offset() <= startOffset) {
                start = entry;
            }
            if (entry.offset() >= endOffset) {
                // The batch holding endOffset may start at this entry's position, so the next
                // entry's position is the first one known to lie past it.
                return new TierFetchOffsetIndexResult(start, i + 1 < entries ? entry(index, baseOffset, i + 1) : null);
            }
        }
        return new TierFetchOffsetIndexResult(start, null);
    }

    private static OffsetPosition entry(ByteBuffer index, long baseOffset, int i) {
        // Absolute getInt leaves the buffer's position alone. The stored offset is relative, so
        // the base offset is added.
        return new OffsetPosition(baseOffset + index.getInt(i * ENTRY_SIZE), index.getInt(i * ENTRY_SIZE + 4));
    }
}
