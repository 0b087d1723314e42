package io.confluent.kafka.storage.tier;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.util.Optional;

import org.apache.kafka.common.record.FileRecords;

/**
 * A timestamp to look up in a tiered segment object; its offset is unknown (-1) until fetched.
 */
public class TierUnfetchedTimestampAndOffset extends FileRecords.TimestampAndOffset {
    public final ObjectMetadata metadata;
    public final int objectSize;
    public final int maxRecordBodySize;

    public TierUnfetchedTimestampAndOffset(long timestamp, ObjectMetadata metadata, int objectSize,
                                           int maxRecordBodySize) {
        super(timestamp, -1L, Optional.empty());
        this.metadata = metadata;
        this.objectSize = objectSize;
        this.maxRecordBodySize = maxRecordBodySize;
    }
}
