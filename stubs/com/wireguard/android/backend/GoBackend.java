/*
 * Stand-in for the WireGuard tunnel library's GoBackend, the backend of the VPN device. The
 * library's class drives the device through a native library that these machines lack, so this one
 * only keeps which tunnel is up.
 */
package com.wireguard.android.backend;

import android.content.Context;

public final class GoBackend {
    /**
     * The tunnel that is up; null while none is.
     */
    public Object currentTunnel;

    public GoBackend(Context context) {
    }

    /**
     * Brings the tunnel up with its WireGuard config text.
     */
    public void up(Object tunnel, String config) {
        currentTunnel = tunnel;
    }
}
