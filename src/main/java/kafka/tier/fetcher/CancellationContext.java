package kafka.tier.fetcher;

/** Tells the steps of a fetch that their request was cancelled. */
public class CancellationContext {
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
