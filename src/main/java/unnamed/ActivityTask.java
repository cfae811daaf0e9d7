package unnamed;

import com.example.tunnel_client.MainActivity;
import com.wireguard.android.backend.GoBackend;

/**
 * Runs on the activity's executor: brings the activity's tunnel up with the request's config, then
 * reports the new VPN status to the caller.
 */
public final class ActivityTask implements Runnable {
    private final MainActivity activity;
    private final TunnelCall call;
    private final ChannelResult result;

    /**
     * variant: the code passes 3, the only variant there is.
     */
    public ActivityTask(MainActivity activity, int variant, TunnelCall call, ChannelResult result) {
        this.activity = activity;
        this.call = call;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            GoBackend backend = activity.backend;
            if (backend == null) {
                backend = new GoBackend(activity.getApplicationContext());
                activity.backend = backend;
            }
            backend.up(activity.tunnel, call.config);
            MainActivity.refreshVpnStatus(activity, result);
        } catch (Exception e) {
            activity.reportFailure(result, "VPN_START_FAILED", e);
        }
    }
}
