package unnamed;

/**
 * A caller's request to bring the tunnel up: the WireGuard config text of that tunnel.
 */
public final class TunnelCall {
    public final String config;

    public TunnelCall(String config) {
        this.config = config;
    }
}
