package unnamed;

import com.example.tunnel_client.MainActivity;

/**
 * This app's tunnel, the one that the backend brings up and that MainActivity compares with the
 * backend's tunnel that is up.
 */
public final class AppTunnel {
    public AppTunnel(MainActivity activity) {
    }
}
