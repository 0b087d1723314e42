package io.confluent.kafka.storage.tier.store.objects;

/** The parts of a tiered segment object that can be read one by one. */
public enum FragmentType {
    SEGMENT, OFFSET_INDEX, TIMESTAMP_INDEX
}
