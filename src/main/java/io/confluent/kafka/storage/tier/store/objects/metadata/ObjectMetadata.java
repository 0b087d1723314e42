package io.confluent.kafka.storage.tier.store.objects.metadata;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;

/**
 * Names one tiered segment object. Index entries hold offsets relative to baseOffset.
 */
public record ObjectMetadata(TopicPartition topicPartition, Uuid objectId, long baseOffset) {
}
