/*
 * Reads one fragment of a tiered object, either synchronously or as a future.
 */
package kafka.tier.store;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

/** A fragment is read from startPosition to its end, or to endPosition (exclusive). */
public interface TierObjectStore {
    /**
     * A startPosition of 0 reads from the fragment's start, as both index requests do.
     */
    TierObjectStoreResponse getObjectStoreFragment(ObjectMetadata objectMetadata, FragmentType fragmentType,
            Long startPosition) throws IOException;

    CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata objectMetadata,
            FragmentType fragmentType, Long startPosition, Long endPosition);

    /**
     * A null endPosition reads to the fragment's end, and this default relies on that.
     */
    default CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata objectMetadata,
            FragmentType fragmentType, Long startPosition) {
        return getObjectStoreFragmentAsync(objectMetadata, fragmentType, startPosition, null);
    }
}
