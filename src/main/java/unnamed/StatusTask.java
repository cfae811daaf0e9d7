package unnamed;

/**
 * Delivers the VPN status to the caller on the UI thread.
 */
public final class StatusTask implements Runnable {
    private final ChannelResult result;
    private final boolean active;

    public StatusTask(ChannelResult result, boolean active) {
        this.result = result;
        this.active = active;
    }

    @Override
    public void run() {
        result.success(active);
    }
}
