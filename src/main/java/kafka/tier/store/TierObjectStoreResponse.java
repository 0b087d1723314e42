package kafka.tier.store;

import java.io.IOException;
import java.io.InputStream;

/** The bytes of one object-store read; closing it closes the stream. */
public interface TierObjectStoreResponse extends AutoCloseable {
    InputStream getInputStream();

    @Override
    default void close() throws IOException {
        getInputStream().close();
    }
}
