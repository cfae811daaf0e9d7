/*
 * Drives MainActivity under Robolectric by calling its static and instance entry points. Each test
 * then drains the executor and the main looper so that posted answers reach a Recorder. The
 * keystore provider is installed before every launch. Tests read the preferences file directly to
 * check that the stored text lacks the plaintext. They also read the activity's fields
 * (toneGenerator, backend, vpnStatus, executor) to see shared state change.
 */
package com.example.tunnel_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ChannelResult;
import unnamed.TunnelCall;

/**
 * Each job of MainActivity, launched by Robolectric from the app's manifest and called as the app's
 * UI side calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PROFILE = "[Interface]\n"
            + "PrivateKey = cHJpdmF0ZQ==\n"
            + "Address = 10.66.0.3/32\n"
            + "DNS = 10.66.0.1, 1.1.1.1\n"
            + "\n"
            + "[Peer]\n"
            + "PublicKey = c2VydmVy\n"
            + "AllowedIPs = 0.0.0.0/0\n"
            + "Endpoint = vpn.example.com:51820\n";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Records what reaches the caller. */
    private static final class Recorder implements ChannelResult {
        /**
         * Holds answers in arrival order: success values as given (Booleans for status), and
         * failures as code, colon and message, with details dropped.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public void success(Object value) {
            answers.add(value);
        }

        @Override
        public void fail(String code, String message, Object details) {
            answers.add(code + ": " + message);
        }
    }

    @Before
    public void launch() {
        // Android's runtime provides the keystore before the app runs; here the host does.
        Security.addProvider(new AndroidKeyStoreProvider());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Lets the executor finish its tasks, then runs what they posted to the UI thread. */
    private void settle() throws Exception {
        // Waits until an empty task queued behind earlier ones has run, which covers them when the
        // executor runs its tasks in order.
        activity.executor.submit(() -> { }).get();
        // Answers are posted to the main looper, so nothing reaches a Recorder until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences() {
        // Mode 0 is Context.MODE_PRIVATE. The name must match the activity's file, or the
        // ciphertext checks would read an empty string and pass without testing anything.
        return activity.getSharedPreferences("tunnel_profile", 0);
    }

    @Test
    public void playToneKeepsOneNotificationGenerator() {
        assertEquals("com.example.tunnel_client", activity.getPackageName());
        MainActivity.playTone(activity, ToneGenerator.TONE_PROP_BEEP);
        ToneGenerator generator = activity.toneGenerator;
        MainActivity.playTone(activity, ToneGenerator.TONE_PROP_ACK);
        // The second tone reuses the generator that the first call created.
        assertSame(generator, activity.toneGenerator);
        assertEquals(Arrays.asList(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK),
                ShadowToneGenerator.getPlayedTones().stream().map(tone -> tone.type()).toList());
        // The shadow records each tone's type and duration in play order; the first lasts 180 ms.
        assertEquals(180, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
    }

    @Test
    public void destroyReleasesTheGeneratorAndStopsTheExecutor() {
        MainActivity.playTone(activity, ToneGenerator.TONE_PROP_BEEP);
        // After destroy, the generator field is nulled and the executor is shut down.
        controller.pause().stop().destroy();
        assertNull(activity.toneGenerator);
        assertTrue(activity.executor.isShutdown());
    }

    @Test
    public void profileIsStoredEncryptedAndReadBack() throws Exception {
        // With nothing saved, the read gives null rather than throwing.
        assertNull(activity.decryptProfile());
        activity.saveProfile(PROFILE, "pub", "10.66.0.7/32", "srv-1");
        assertEquals(PROFILE, activity.decryptProfile());
        // The stored ciphertext must not contain plaintext, checked here by the section name.
        assertFalse(preferences().getString("profile_ciphertext", "").contains("Interface"));
        // A later save with no serverId keeps the stored one.
        activity.saveProfile(PROFILE, "pub", "10.66.0.7/32", null);
        assertEquals("srv-1", activity.buildProfileMap().get("serverId"));
    }

    @Test
    public void profileMapSummarisesTheStoredProfile() throws Exception {
        // The map is null, not empty, while no profile is stored.
        assertNull(activity.buildProfileMap());
        activity.saveProfile(PROFILE, "pub", null, "srv-1");
        Map<?, ?> map = activity.buildProfileMap();
        // Key order is asserted, so the map must keep insertion order. With the address argument
        // null, address comes from the profile's Address line.
        assertEquals(Arrays.asList("publicKey", "address", "ipv6Routed", "dnsServers", "serverId"),
                new ArrayList<>(map.keySet()));
        // Every value is a string, ipv6Routed included; dnsServers is the DNS value as written,
        // comma and space kept.
        assertEquals(Arrays.asList("pub", "10.66.0.3/32", "false", "10.66.0.1, 1.1.1.1", "srv-1"),
                new ArrayList<>(map.values()));
    }

    @Test
    public void ipv6RoutedFollowsTheAllowedIpsEntries() throws Exception {
        // A trailing carriage return must not stick to the last route, or ::/0 would go
        // unrecognised.
        activity.saveProfile("AllowedIPs = 0.0.0.0/0, ::/0\r\n", "pub", null, null);
        assertEquals("true", activity.buildProfileMap().get("ipv6Routed"));
        // No spaces around = or after the comma still parse.
        activity.saveProfile("AllowedIPs=::/0,0.0.0.0/0", "pub", null, null);
        assertEquals("true", activity.buildProfileMap().get("ipv6Routed"));
        // A route must read exactly ::/0; ::/00, though the same prefix length, does not count.
        activity.saveProfile("AllowedIPs = ::/00, 0.0.0.0/0", "pub", null, null);
        assertEquals("false", activity.buildProfileMap().get("ipv6Routed"));
        // With no DNS line, dnsServers is an empty string, not null or absent.
        assertEquals("", activity.buildProfileMap().get("dnsServers"));
    }

    @Test
    public void apiTokenIsStoredEncryptedAndReadBack() throws Exception {
        assertNull(activity.loadApiToken());
        activity.saveApiToken("token-123");
        assertEquals("token-123", activity.loadApiToken());
        // The token goes in the same preferences file under vpn_api_token, again without its
        // plaintext.
        assertFalse(preferences().getString("vpn_api_token", "").contains("token-123"));
    }

    @Test
    public void assignClientAddressRewritesTheProfile() throws Exception {
        activity.saveProfile(PROFILE, "pub", "10.66.0.3/32", "srv-1");
        activity.assignClientAddress("10.66.0.200/32", "fd66:66::c8/128");
        // Both addresses replace the Address value and ::/0 is appended to AllowedIPs. The IPv6
        // last group c8 is 200, the IPv4 last octet in hex.
        assertEquals(PROFILE.replace("Address = 10.66.0.3/32", "Address = 10.66.0.200/32, fd66:66::c8/128")
                .replace("AllowedIPs = 0.0.0.0/0", "AllowedIPs = 0.0.0.0/0, ::/0"), activity.decryptProfile());
        Map<?, ?> map = activity.buildProfileMap();
        // address reports only the IPv4 part, the first entry of the rewritten Address line.
        assertEquals("10.66.0.200/32", map.get("address"));
        assertEquals("true", map.get("ipv6Routed"));
        assertEquals("srv-1", map.get("serverId"));

        // Routes are trimmed, empty ones dropped and ::/0 is not added twice.
        activity.saveProfile("Address = x\n  AllowedIPs = ::/0 ,, 10.0.0.0/8\n", "pub", null, null);
        activity.assignClientAddress("10.66.0.3/32", "fd66:66::3/128");
        // The placeholder x is replaced whole, and the indentation before AllowedIPs is kept.
        assertEquals("Address = 10.66.0.3/32, fd66:66::3/128\n  AllowedIPs = ::/0, 10.0.0.0/8\n",
                activity.decryptProfile());
    }

    @Test
    public void assignClientAddressRefusesBadInputAndSavesNothing() throws Exception {
        assertEquals("The phone profile has not been created.", assertThrows(IllegalStateException.class,
                () -> activity.assignClientAddress("10.66.0.9/32", "fd66:66::9/128")).getMessage());
        // Both calls run with no profile saved, so the address checks come first: valid input
        // reaches the profile check, but last octet 255 is refused before it.
        assertEquals("The assigned client address is outside this VPN's IPv4 pool.",
                assertThrows(IllegalArgumentException.class,
                        () -> activity.assignClientAddress("10.66.0.255/32", "fd66:66::ff/128")).getMessage());
        // The IPv6 last group must be the IPv4 last octet in hex. Octet 10 needs ::a, so ::10 (16)
        // fails while ::9 and ::c8 pass.
        assertEquals("The client IPv6 address does not match its IPv4 address.",
                assertThrows(IllegalArgumentException.class,
                        () -> activity.assignClientAddress("10.66.0.10/32", "fd66:66::10/128")).getMessage());
        activity.saveProfile("AllowedIPs = 0.0.0.0/0\n", "pub", null, null);
        assertEquals("The WireGuard profile has no interface address.", assertThrows(IllegalStateException.class,
                () -> activity.assignClientAddress("10.66.0.9/32", "fd66:66::9/128")).getMessage());
        activity.saveProfile("Address = 10.66.0.3/32\n", "pub", null, null);
        assertEquals("The WireGuard profile has no peer routes.", assertThrows(IllegalStateException.class,
                () -> activity.assignClientAddress("10.66.0.9/32", "fd66:66::9/128")).getMessage());
        // The stored text is still the last one saved, so no refused call wrote anything.
        assertEquals("Address = 10.66.0.3/32\n", activity.decryptProfile());
    }

    @Test
    public void vpnStatusIsDownBeforeTheTunnelIsUp() throws Exception {
        Recorder result = new Recorder();
        // Runs before any startTunnel, so no tunnel is up and the answer is false.
        MainActivity.refreshVpnStatus(activity, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false), result.answers);
        // vpnStatus is 1 while down; the next test sees 3 once the tunnel is up.
        assertEquals(1, activity.vpnStatus);
    }

    @Test
    public void tunnelComesUpAfterThePermissionScreen() throws Exception {
        Recorder result = new Recorder();
        activity.startTunnel(new TunnelCall(PROFILE), result);
        // By default prepare asks for the permission screen, launched for result with request code
        // 7401, which onActivityResult must be given back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7401, request.requestCode);
        activity.onActivityResult(7401, Activity.RESULT_OK, null);
        // After the grant the tunnel comes up on the executor and the status comes back through
        // the main looper, hence settle.
        settle();
        assertEquals(Arrays.asList(true), result.answers);
        assertEquals(3, activity.vpnStatus);
        // backend.currentTunnel holds the tunnel passed to up, the activity's own.
        assertSame(activity.tunnel, activity.backend.currentTunnel);
        // The request was consumed: a second result does nothing.
        activity.onActivityResult(7401, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, result.answers.size());
    }

    @Test
    public void refusedPermissionReportsDeniedAndLeavesTheTunnelDown() throws Exception {
        Recorder result = new Recorder();
        activity.startTunnel(new TunnelCall(PROFILE), result);
        activity.onActivityResult(7401, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(Arrays.asList("VPN_PERMISSION_DENIED: Android VPN permission was not granted."), result.answers);
        // The backend is created only when the tunnel is brought up, so a refused request leaves
        // it null.
        assertNull(activity.backend);
    }

    @Test
    public void heldPermissionBringsTheTunnelUpAtOnce() throws Exception {
        // A null prepare result means permission is already held, so startTunnel skips the screen.
        ShadowVpnService.setPrepareResult(null);
        Recorder result = new Recorder();
        activity.startTunnel(new TunnelCall(PROFILE), result);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(true), result.answers);
    }

    @Test
    public void failuresReachTheCallerWithTheExceptionsMessage() {
        Recorder result = new Recorder();
        // The failure is posted, so the looper must be idled before it reaches the Recorder.
        activity.reportFailure(result, "VPN_STATUS_FAILED", new IllegalStateException("no network"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("VPN_STATUS_FAILED: no network"), result.answers);
    }
}
