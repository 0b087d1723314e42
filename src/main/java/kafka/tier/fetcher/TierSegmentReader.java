/*
 * Scans a segment stream batch by batch from its current position to find the first record at or
 * after a timestamp. Cancellation is checked between batches.
 */
package kafka.tier.fetcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import org.apache.kafka.common.errors.CorruptRecordException;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.Records;

public class TierSegmentReader {

    /**
     * The offset of the first record whose timestamp is at or after targetTimestamp; empty at the
     * end of the stream or once the request is cancelled.
     */
    public Optional<Long> offsetForTimestamp(CancellationContext cancellationContext, InputStream inputStream,
                                             long targetTimestamp, int objectSize, int maxRecordBodySize)
            throws IOException {
        while (!cancellationContext.isCancelled()) {
            // The 12-byte header holds the batch's base offset and then its size, which counts
            // only the bytes after the header.
            byte[] header = inputStream.readNBytes(Records.LOG_OVERHEAD);
            // A short read means the stream ended mid-batch, and that yields empty rather than an
            // error; the body read below is handled the same way.
            if (header.length < Records.LOG_OVERHEAD) {
                return Optional.empty();
            }
            int size = ByteBuffer.wrap(header).getInt(Records.SIZE_OFFSET);
            // A size above either bound is rejected before allocating, e.g. 2 MiB against a 1 MiB
            // maxRecordBodySize throws CorruptRecordException.
            if (size > maxRecordBodySize || size > objectSize) {
                throw new CorruptRecordException("Record batch of " + size + " bytes is larger than "
                        + Math.min(maxRecordBodySize, objectSize));
            }
            byte[] body = inputStream.readNBytes(size);
            if (body.length < size) {
                return Optional.empty();
            }
            ByteBuffer buffer = ByteBuffer.allocate(header.length + size).put(header).put(body).flip();
            RecordBatch batch = MemoryRecords.readableRecords(buffer).firstBatch();
            // A batch whose maxTimestamp is below the target is skipped whole. If no record inside
            // meets the target, the scan goes on with the next batch.
            if (batch.maxTimestamp() >= targetTimestamp) {
                for (Record record : batch) {
                    if (record.timestamp() >= targetTimestamp) {
                        return Optional.of(record.offset());
                    }
                }
            }
        }
        return Optional.empty();
    }
}
