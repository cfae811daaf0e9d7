/*
 * Runs a VPN client screen that starts a WireGuard tunnel through GoBackend, reports whether a VPN
 * owned by this app is up, plays short tones, and keeps an encrypted profile and API token in
 * private SharedPreferences. A tunnel start goes through startTunnel. It either queues an
 * ActivityTask on the single-thread executor at once, or parks the config and result in
 * pendingConfig and pendingResult until onActivityResult receives the answer to the permission
 * request. Every stored secret uses the one AES-GCM keystore key from getProfileKey, and each is
 * stored with its own IV. assignClientAddress checks an assigned address pair, rewrites the
 * Address and AllowedIPs lines of the decrypted profile and saves it back through saveProfile.
 * buildProfileMap exposes the stored fields plus values parsed from the profile text.
 */
package com.example.tunnel_client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.wireguard.android.backend.GoBackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import unnamed.ActivityTask;
import unnamed.AppTunnel;
import unnamed.BaseActivity;
import unnamed.ChannelResult;
import unnamed.DelimiterFinder;
import unnamed.Failures;
import unnamed.FailureTask;
import unnamed.HashSizing;
import unnamed.IndexRange;
import unnamed.KeyValue;
import unnamed.ListJoiner;
import unnamed.MappedSequence;
import unnamed.MatchSupport;
import unnamed.NoElementsList;
import unnamed.NoElementsSet;
import unnamed.RadixCheck;
import unnamed.RangeSequence;
import unnamed.RegexMatch;
import unnamed.SequenceIterator;
import unnamed.StatusTask;
import unnamed.SubstringSequence;
import unnamed.Texts;
import unnamed.TokenMapper;
import unnamed.TunnelCall;
import unnamed.TunnelHandle;

public final class MainActivity extends BaseActivity {
    /**
     * Only the starting value of vpnStatus; refreshVpnStatus always overwrites it with 3 or 1.
     */
    public static final int STATE_IDLE = 0;

    /**
     * One worker thread, so the tunnel tasks queued by startTunnel and onActivityResult run one at
     * a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final AppTunnel tunnel = new AppTunnel(this);

    /**
     * Created lazily from the application context by refreshVpnStatus, then reused.
     */
    public GoBackend backend;

    public TunnelHandle tunnelHandle;

    /**
     * Together with pendingConfig, this holds a request only while the VPN permission screen is
     * open. A second startTunnel before the answer replaces the stored pair.
     */
    public ChannelResult pendingResult;

    public TunnelCall pendingConfig;

    public ToneGenerator toneGenerator;

    public int vpnStatus = STATE_IDLE;

    /**
     * Checks two sources: first whether the backend's current tunnel is this activity's tunnel,
     * then, on Android 11 and later, any VPN network owned by this app's uid. The outcome is
     * posted to the UI thread through StatusTask, and any exception is passed to reportFailure
     * with the code VPN_STATUS_FAILED.
     */
    public static void refreshVpnStatus(MainActivity activity, ChannelResult result) {
        try {
            GoBackend localBackend = activity.backend;
            if (localBackend == null) {
                localBackend = new GoBackend(activity.getApplicationContext());
                activity.backend = localBackend;
            }
            boolean active = false;
            // A failing backend lookup counts as not active rather than as an error, so the
            // network scan still runs.
            try {
                active = localBackend.currentTunnel == activity.tunnel;
            } catch (Exception ignored) {
                // fall back to inspecting the system networks
            }
            // getOwnerUid exists only from API 30, so older versions rely on the backend check
            // alone.
            if (!active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    int uid = activity.getApplicationInfo().uid;
                    Network[] networks = connectivityManager.getAllNetworks();
                    for (Network network : networks) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        // only count a VPN owned by this app
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                && capabilities.getOwnerUid() == uid) {
                            active = true;
                            break;
                        }
                    }
                }
            }
            // 3 when either check found an active tunnel, 1 otherwise.
            activity.vpnStatus = active ? 3 : 1;
            activity.runOnUiThread(new StatusTask(result, active));
        } catch (Exception e) {
            activity.reportFailure(result, "VPN_STATUS_FAILED", e);
        }
    }

    public static final void playTone(MainActivity activity, int toneType) {
        try {
            ToneGenerator localToneGenerator = activity.toneGenerator;
            if (localToneGenerator == null) {
                // The notification stream at volume 55 of 100. The generator is created on
                // first use and then kept.
                localToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55);
                activity.toneGenerator = localToneGenerator;
            }
            // The tone lasts 180 ms.
            localToneGenerator.startTone(toneType, 180);
        } catch (RuntimeException e) {
            // On a runtime failure the generator is released and dropped, so the next call builds
            // a fresh one instead of reusing a broken instance.
            ToneGenerator localToneGenerator = activity.toneGenerator;
            if (localToneGenerator != null) {
                localToneGenerator.release();
            }
            activity.toneGenerator = null;
        }
    }

    /**
     * Brings the tunnel up with the caller's config, once Android's VPN permission screen has been
     * answered, or at once when the permission is already held.
     */
    public final void startTunnel(TunnelCall config, ChannelResult result) {
        // prepare returns null when this app already holds VPN permission, so no screen is shown.
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            executor.execute(new ActivityTask(this, 3, config, result));
            return;
        }
        pendingResult = result;
        pendingConfig = config;
        // 7401 is the request code that onActivityResult matches to find this request.
        startActivityForResult(intent, 7401);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7401) {
            // The pending pair is read and cleared before any action, so a repeated result, or one
            // arriving with nothing pending, does nothing.
            ChannelResult result = pendingResult;
            TunnelCall config = pendingConfig;
            pendingResult = null;
            pendingConfig = null;
            if (result == null) {
                return;
            }
            // An OK result with no pending config is still reported as denied.
            if (resultCode == RESULT_OK && config != null) {
                executor.execute(new ActivityTask(this, 3, config, result));
                return;
            }
            result.fail("VPN_PERMISSION_DENIED", "Android VPN permission was not granted.", null);
        }

    }

    @Override
    public final void onDestroy() {
        ToneGenerator localToneGenerator = toneGenerator;
        if (localToneGenerator != null) {
            localToneGenerator.release();
        }

        toneGenerator = null;
        // shutdown lets tasks that are already queued finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    public final void saveProfile(String profileText, String publicKey, String address, String serverId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key requires randomized encryption, so the keystore picks a
        // fresh IV here, and it must be read back with getIV and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getProfileKey());
        byte[] ciphertext = cipher.doFinal(profileText.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps each value on one line. A null
        // serverId leaves any previously stored id in place.
        SharedPreferences.Editor editor = this.getSharedPreferences("tunnel_profile", MODE_PRIVATE).edit().putString("profile_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).putString("profile_ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP)).putString("profile_public_key", publicKey).putString("profile_address", address);
        if (serverId != null) {
            editor.putString("profile_server_id", serverId);
        }
        // commit writes synchronously and returns false when the write failed, so this check
        // reflects the actual write.
        if (!editor.commit()) {
            Failures.illegalState("Android could not save the encrypted profile.");
        }
    }

    /**
     * Returns null when either the IV or the ciphertext is missing, for example before the first
     * saveProfile.
     */
    public final String decryptProfile() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences preferences = this.getSharedPreferences("tunnel_profile", MODE_PRIVATE);
        String encodedIv = preferences.getString("profile_iv", null);
        if (encodedIv == null) {
            return null;
        }
        String encodedCiphertext = preferences.getString("profile_ciphertext", null);
        if (encodedCiphertext == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag is 128 bits. doFinal throws if the ciphertext, IV and
        // key no longer belong together, for instance after the key was regenerated.
        cipher.init(Cipher.DECRYPT_MODE, getProfileKey(), new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
        byte[] plaintext = cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP));
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    /**
     * Returns the key already stored under the alias, or generates and stores it on first use. The
     * profile and the API token share this single key, so the separate stored IV of each
     * encryption is what keeps GCM encryptions under it distinct.
     */
    public static SecretKey getProfileKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("tunnel_profile_key_v1", null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("tunnel_profile_key_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    public final LinkedHashMap buildProfileMap() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences sharedpreferences = this.getSharedPreferences("tunnel_profile", MODE_PRIVATE);
        String dnsServers = null;
        String publicKey = sharedpreferences.getString("profile_public_key", null);
        // No stored public key means no profile; assignClientAddress treats the null result as a
        // profile that has not been created.
        if (publicKey == null) return null;
        String address = sharedpreferences.getString("profile_address", null);
        // Fallback when saveProfile has never stored an address.
        if (address == null) {
            address = "10.66.0.3/32";
        }
        String serverId = sharedpreferences.getString("profile_server_id", null);
        KeyValue[] entries = new KeyValue[]{new KeyValue("publicKey", publicKey), new KeyValue("address", address)};
        // Insertion order is publicKey, address, then ipv6Routed and dnsServers, and serverId only
        // when one is stored.
        LinkedHashMap map = new LinkedHashMap<>(HashSizing.capacityFor(2));
        for (int index = 0; index < 2; index++) {
            KeyValue entry = entries[index];
            map.put(entry.key, entry.value);
        }
        String sourceText = this.decryptProfile();
        // With no stored profile, the parsing below sees an empty string and yields ipv6Routed
        // "false" and dnsServers "".
        if (sourceText == null) {
            sourceText = "";
        }
        DelimiterFinder finder = new DelimiterFinder(1);
        if (sourceText.length() < 0) {
            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + sourceText.length());
        }
        // The strings produced by this sequence chain over the decrypted text are trimmed and
        // collected; only whether "::/0" is among them is used afterwards.
        RangeSequence ranges = new RangeSequence(finder, sourceText);
        SubstringSequence substrings = new SubstringSequence(ranges);
        TokenMapper mapper = new TokenMapper();
        MappedSequence mapped = new MappedSequence(substrings, mapper);
        Iterator iterator = new SequenceIterator(mapped);
        Set allowedAddresses;
        // Zero items give the shared empty set and one gives a singleton. More than one go into a
        // LinkedHashSet, which drops duplicates and keeps first-seen order.
        if (!iterator.hasNext()) {
            allowedAddresses = NoElementsSet.INSTANCE;
        } else {
            String first = Texts.trim((String) iterator.next()).toString();
            if (!iterator.hasNext()) {
                allowedAddresses = Collections.singleton(first);
            } else {
                LinkedHashSet set = new LinkedHashSet<>();
                set.add(first);
                while (iterator.hasNext()) {
                    set.add(Texts.trim((String) iterator.next()).toString());
                }
                allowedAddresses = set;
            }
        }
        Pattern dnsPattern = Pattern.compile("(?mi)^DNS\\s*=\\s*(.*)$");
        Matcher dnsMatcher = dnsPattern.matcher(sourceText);
        RegexMatch dnsMatch = MatchSupport.find(dnsMatcher, 0, sourceText);
        if (dnsMatch != null) {
            String dnsValue = dnsMatch.groupValues().get(1);
            if (dnsValue != null) {
                dnsServers = Texts.trim(dnsValue).toString();
            }
        }
        String dns = dnsServers != null ? dnsServers : "";
        // Stored as the string "true" or "false", not as a Boolean.
        map.put("ipv6Routed", String.valueOf(allowedAddresses.contains("::/0")));
        map.put("dnsServers", dns);
        if (serverId != null) {
            map.put("serverId", serverId);
        }
        return map;
    }

    /**
     * Uses the same key as the profile but its own IV and ciphertext entries in the same
     * preference file, so the token and the profile can be saved independently.
     */
    public final void saveApiToken(String token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getProfileKey());
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        if (!this.getSharedPreferences("tunnel_profile", MODE_PRIVATE).edit().putString("vpn_api_token_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).putString("vpn_api_token", Base64.encodeToString(ciphertext, Base64.NO_WRAP)).commit()) {
            Failures.illegalState("Android could not save the encrypted value.");
        }
    }

    /**
     * Mirrors decryptProfile. It returns null if either entry is missing, and doFinal throws if
     * the key was regenerated after the token was saved.
     */
    public final String loadApiToken() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences preferences = this.getSharedPreferences("tunnel_profile", MODE_PRIVATE);
        String encodedIv = preferences.getString("vpn_api_token_iv", null);
        if (encodedIv == null) {
            return null;
        }
        String encodedCiphertext = preferences.getString("vpn_api_token", null);
        if (encodedCiphertext == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getProfileKey(), new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
        byte[] plaintext = cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP));
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    public final void reportFailure(ChannelResult result, String code, Exception ex) {
        // Callable from the worker thread, because the FailureTask posted here reaches the
        // ChannelResult only on the UI thread.
        this.runOnUiThread(new FailureTask(result, code, ex, 2));
    }

    public final void assignClientAddress(String clientIpv4, String clientIpv6) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Accepts only 10.66.0.N/32 with N from 3 to 254; the alternatives cover 3-9, 10-99,
        // 100-199, 200-249 and 250-254.
        Pattern poolPattern = Pattern.compile("^10\\.66\\.0\\.(?:[3-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-4])/32$");
        if (!poolPattern.matcher(clientIpv4).matches()) {
            Failures.illegalArgument("The assigned client address is outside this VPN's IPv4 pool.");
            return;
        }
        String hostPart = Texts.substringAfterLast(clientIpv4, '.');
        int slash = hostPart.indexOf('/', 0);
        Integer host = Texts.toIntOrNull(slash != -1 ? hostPart.substring(0, slash) : hostPart);
        if (host == null) {
            Failures.illegalArgument("The client IPv4 address is invalid.");
            return;
        }
        RadixCheck.verify(16);
        // 42 becomes "2a", so the IPv6 address must be "fd66:66::2a/128".
        String hostHex = Integer.toString(host, 16);
        // the IPv6 address must carry the IPv4 host number in hex
        if (!MatchSupport.same(clientIpv6, "fd66:66::" + hostHex + "/128")) {
            Failures.illegalArgument("The client IPv6 address does not match its IPv4 address.");
            return;
        }
        // Only publicKey is taken from this map, to confirm that a profile exists.
        LinkedHashMap profileMap = this.buildProfileMap();
        String publicKey = profileMap != null ? (String) profileMap.get("publicKey") : null;
        if (publicKey == null) {
            Failures.illegalState("The phone profile has not been created.");
            return;
        }

        String decryptedProfile = this.decryptProfile();
        if (decryptedProfile == null) {
            Failures.illegalState("The encrypted phone profile is missing.");
            return;
        }

        // This pattern is case-sensitive and needs "Address" at the very start of a line. The
        // AllowedIPs pattern below ignores case and allows leading spaces or tabs, which it keeps
        // in group 1.
        Pattern addressPattern = Pattern.compile("(?m)^Address\\s*=\\s*.*$");
        if (!addressPattern.matcher(decryptedProfile).find()) {
            Failures.illegalState("The WireGuard profile has no interface address.");
            return;
        }
        Pattern allowedIpPattern = Pattern.compile("(?mi)^([ \\t]*AllowedIPs\\s*=\\s*)(.*)$");
        RegexMatch allowedIps = MatchSupport.find(allowedIpPattern.matcher(decryptedProfile), 0, decryptedProfile);
        if (allowedIps == null) {
            Failures.illegalState("The WireGuard profile has no peer routes.");
            return;
        }
        List parts = Texts.split(allowedIps.groupValues().get(2), new char[]{','});
        ArrayList trimmedRoutes = new ArrayList<>(parts.size());
        Iterator partIterator = parts.iterator();
        while (partIterator.hasNext()) {
            trimmedRoutes.add(Texts.trim((String) partIterator.next()).toString());
        }
        ArrayList nonEmptyRoutes = new ArrayList<>();
        for (int index = 0; index < trimmedRoutes.size(); index++) {
            Object route = trimmedRoutes.get(index);
            if (((String) route).length() > 0) {
                nonEmptyRoutes.add(route);
            }
        }
        ArrayList withIpv6 = new ArrayList<>(nonEmptyRoutes.size() + 1);
        withIpv6.addAll(nonEmptyRoutes);
        withIpv6.add("::/0");
        Collection routeSet = new LinkedHashSet<>(withIpv6);
        List routes;
        int routeCount = routeSet.size();
        if (routeCount == 0) {
            routes = NoElementsList.INSTANCE;
        } else if (routeCount != 1) {
            routes = new ArrayList<>(routeSet);
        } else {
            routes = Collections.singletonList(routeSet instanceof List ? ((List) routeSet).get(0) : routeSet.iterator().next());
        }

        String routeText = ListJoiner.join(routes, null, null, null, 62);
        String addressLine = "Address = " + clientIpv4 + ", " + clientIpv6;
        // Only the first Address line is replaced.
        String updatedProfile = addressPattern.matcher(decryptedProfile).replaceFirst(addressLine);
        // Searched again in the updated text, because replacing the Address line changes the
        // character offsets of the earlier match.
        RegexMatch allowedRouteMatch = MatchSupport.find(allowedIpPattern.matcher(updatedProfile), 0, updatedProfile);
        if (allowedRouteMatch == null) {
            Failures.illegalState("The WireGuard profile has no peer routes.");
            return;
        }
        Matcher routeMatcher = allowedRouteMatch.matcher;
        int start = routeMatcher.start();
        int end = routeMatcher.end();
        IndexRange matchRange = end <= Integer.MIN_VALUE ? IndexRange.EMPTY : new IndexRange(start, end - 1, 1);
        // keep the "AllowedIPs =" prefix and replace only the route list
        String rebuiltProfile = new StringBuilder()
                .append(updatedProfile.substring(0, matchRange.first))
                .append(allowedRouteMatch.groupValues().get(1))
                .append(routeText)
                .append(updatedProfile.substring(matchRange.last + 1))
                .toString();
        // serverId is re-read so the save keeps it; a null here would also leave the stored id
        // untouched. The address is saved as clientIpv4, so later buildProfileMap calls report the
        // new address.
        LinkedHashMap latestMap = this.buildProfileMap();
        this.saveProfile(rebuiltProfile, publicKey, clientIpv4, latestMap != null ? (String) latestMap.get("serverId") : null);
    }
}
