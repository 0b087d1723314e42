// Stand-in for the cloud object store: keeps each object's fragments as files in a local
// directory, and answers async reads on threads of its own.
package kafka.tier.store;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalTierObjectStore implements TierObjectStore, AutoCloseable {
    private final Path dir;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public LocalTierObjectStore(Path dir) {
        this.dir = dir;
    }

    /** Puts a segment's log, offset index and time index files in as one object. */
    public void putSegment(ObjectMetadata metadata, Path segment, Path offsetIndex, Path timeIndex) throws IOException {
        Files.copy(segment, path(metadata, FragmentType.SEGMENT));
        Files.copy(offsetIndex, path(metadata, FragmentType.OFFSET_INDEX));
        Files.copy(timeIndex, path(metadata, FragmentType.TIMESTAMP_INDEX));
    }

    private Path path(ObjectMetadata metadata, FragmentType fragmentType) {
        return dir.resolve(metadata.objectId() + "." + fragmentType.name().toLowerCase());
    }

    @Override
    public TierObjectStoreResponse getObjectStoreFragment(ObjectMetadata objectMetadata, FragmentType fragmentType,
                                                          Long startPosition) {
        return read(objectMetadata, fragmentType, startPosition, null);
    }

    @Override
    public CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata objectMetadata,
                                                                                  FragmentType fragmentType,
                                                                                  Long startPosition,
                                                                                  Long endPosition) {
        return CompletableFuture.supplyAsync(() -> read(objectMetadata, fragmentType, startPosition, endPosition),
                executor);
    }

    /**
     * Unlike TierObjectStore, which declares IOException, this stub reports a missing file or
     * failed read as UncheckedIOException. For sync calls it is thrown at once, and for async
     * calls it comes inside the future.
     */
    private TierObjectStoreResponse read(ObjectMetadata metadata, FragmentType fragmentType, Long start, Long end) {
        try (FileChannel channel = FileChannel.open(path(metadata, fragmentType))) {
            long to = end == null ? channel.size() : Math.min(end, channel.size());
            ByteBuffer buffer = ByteBuffer.allocate((int) (to - start));
            while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) {
                // reads only the asked byte range
            }
            InputStream stream = new ByteArrayInputStream(buffer.array());
            return () -> stream;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
