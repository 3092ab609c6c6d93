package ru.dalrilix.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Native foreground service: an immovable status notification while the app is
 * alive in the background, so the web layer keeps receiving messages in-process.
 * While voice is active it also holds a partial wake lock + WiFi lock so audio
 * and media keep flowing while the screen is off. The web layer tells us what to
 * show and whether voice is active through the intent extras
 * (title, text, voice, mic, muted, deafened, camera).
 *
 * Sticky (START_STICKY). While running it follows the default network and keeps
 * {@link PushPoller} started.
 */
public class PulsarService extends Service {
    static final int ID = 7101;
    static final String CHANNEL = "pw_service";
    /** Action prefix for the call-control buttons on the call notification. */
    static final String ACTION_PREFIX = "ru.dalrilix.app.voice.";

    static volatile boolean running = false;
    /** Only meaningful while running: an audio call is in progress → hold the
     *  partial wake lock + WiFi lock so send/receive works with the screen off. */
    static volatile boolean voiceActive = false;

    private android.os.PowerManager.WakeLock wake;
    private android.net.wifi.WifiManager.WifiLock wifi;
    private android.net.ConnectivityManager.NetworkCallback netCb;
    private Intent last;

    private void setVoiceLocks(boolean v) {
        voiceActive = v;
        try {
            if (v) {
                if (wake == null) {
                    android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                    wake = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "DalriLix:voice");
                    // Not reference counted: re-acquiring on every voice update needs no matching
                    // release, and one release frees the lock.
                    wake.setReferenceCounted(false);
                }
                // Cap how long we can hold the partial wake lock so a lock that is
                // never released can't keep the CPU awake indefinitely; 6 h is far
                // longer than any real call.
                if (!wake.isHeld()) wake.acquire(6 * 60 * 60 * 1000L);
                if (wifi == null) {
                    android.net.wifi.WifiManager wm =
                        (android.net.wifi.WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // LOW_LATENCY exists from API 29, and older releases fall back to HIGH_PERF.
                    int mode = android.os.Build.VERSION.SDK_INT >= 29
                        ? android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifi = wm.createWifiLock(mode, "DalriLix:voice");
                    // Same as the wake lock: a single release undoes any number of acquires.
                    wifi.setReferenceCounted(false);
                }
                if (!wifi.isHeld()) wifi.acquire();
            } else {
                if (wake != null && wake.isHeld()) wake.release();
                if (wifi != null && wifi.isHeld()) wifi.release();
            }
        } catch (Exception ignored) {
            // best effort — never break the service over a missing lock
        }
    }

    /**
     * While we're up, follow the default network: report to the web layer when
     * it is lost, first becomes available, or changes to a different network,
     * and kick the push poller whenever a network becomes available. Best effort.
     */
    private void watchNetwork() {
        // The netCb check keeps repeated onStartCommand calls from registering a second callback.
        // registerDefaultNetworkCallback needs API 24, so older devices get no network events.
        if (netCb != null || android.os.Build.VERSION.SDK_INT < 24) return;
        try {
            android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            netCb = new android.net.ConnectivityManager.NetworkCallback() {
                private android.net.Network cur;
                @Override public void onAvailable(android.net.Network n) {
                    // registerDefaultNetworkCallback reports the current default network straight
                    // away. That first call finds cur null and emits "available" even though no
                    // network change occurred.
                    if (cur != null && !cur.equals(n)) {
                        // the network switched to a different one
                        PulsarServicePlugin.emitNetwork("changed");
                    } else if (cur == null) {
                        // a network appeared while we had none
                        PulsarServicePlugin.emitNetwork("available");
                    }
                    cur = n;
                    // a fresh network is exactly when the socket needs rebinding
                    PushPoller.get(PulsarService.this).kick();
                }
                @Override public void onLost(android.net.Network n) {
                    // "lost" is emitted for every lost network, but cur is cleared only when it is
                    // the tracked one. The next onAvailable then reports "available" rather than
                    // "changed".
                    if (n.equals(cur)) cur = null;
                    PulsarServicePlugin.emitNetwork("lost");
                }
            };
            // On failure netCb is reset to null, so a later start tries to register again.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception ignored) { netCb = null; }
    }

    /** Ensure the low-importance silent channel exists. Safe to call repeatedly. */
    static void ensureChannel(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT < 26) return;
        android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
        // An existing channel is left as it is, so settings the user changed survive repeated
        // calls.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        android.app.NotificationChannel ch = new android.app.NotificationChannel(CHANNEL, "Работа в фоне", android.app.NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Pulsar Wave остаётся на связи, чтобы получать сообщения и держать голосовой канал");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public android.os.IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Call-control buttons on the call notification arrive here with a
        // "ru.dalrilix.app.voice.<action>" action. They are turned into events
        // for the web layer and do not touch `last` or the notification.
        if (intent != null && "ru.dalrilix.app.voice.push_decline".equals(intent.getAction())) {
            // Cancel the incoming-call push notification immediately.
            getSystemService(android.app.NotificationManager.class).cancel(PushPoller.CALL_ID);
            // Only stop if the service was started just for this action.
            if (last != null || running) return START_STICKY;
            // Reached only when neither a regular start nor an update has run, so the service
            // exists just for this decline.
            stopSelf();
            return START_STICKY;
        }
        if (intent != null && intent.getAction() != null
                && intent.getAction().startsWith(ACTION_PREFIX)) {
            // For example "ru.dalrilix.app.voice.mute" is emitted as "mute".
            PulsarServicePlugin.emitVoiceAction(intent.getAction().substring(ACTION_PREFIX.length()));
            // Do NOT stamp `last` here; stop only if no regular start/update
            // has reached this service.
            if (last == null) stopSelf();
            return START_STICKY;
        }
        // Only a real intent replaces `last`. A START_STICKY restart passes null, so the defaults
        // below apply: default title and text, voice false, which releases the voice locks.
        if (intent != null) last = intent;
        ensureChannel(this);
        String title = (intent != null && intent.getStringExtra("title") != null)
            ? intent.getStringExtra("title") : "Pulsar Wave на связи";
        String text = (intent != null && intent.getStringExtra("text") != null)
            ? intent.getStringExtra("text") : "Получаю сообщения";
        boolean mic = intent != null && intent.getBooleanExtra("mic", false);
        boolean voice = intent != null && intent.getBooleanExtra("voice", false);
        boolean muted = intent != null && intent.getBooleanExtra("muted", false);
        boolean deafened = intent != null && intent.getBooleanExtra("deafened", false);
        boolean cam = intent != null && intent.getBooleanExtra("camera", false);

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is mandatory for PendingIntents when targeting API 31 and above.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The category follows mic while priority and the call panel follow voice, so the two
        // flags can disagree.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_pulsar)
            .setColor(0xFF22D3EE)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)  // tapping the notification itself opens the app
            .setOngoing(true)      // immovable while the app is running
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setCategory(mic ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_SERVICE)
            // During a call the notification is a call panel with inline
            // controls. Otherwise a minimal low-priority status row.
            .setPriority(voice
                ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_LOW);
        if (voice) {
            // DecoratedCustomViewStyle lets our panel fill the content area while
            // the system still draws the standard header.
            b.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
             .setCustomContentView(callView(title, text, muted, deafened, cam, true))
             .setCustomBigContentView(callView(title, text, muted, deafened, cam, false))
             // Keep the controls visible on the lock screen.
             .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
             .setShowWhen(false);
        }
        Notification n = b.build();
        try {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                // REMOTE_MESSAGING always; microphone and camera only when requested.
                int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
                if (mic) type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if (cam) type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                // If the retry without camera also throws, the outer catch marks the service not
                // running and stops it.
                try {
                    startForeground(ID, n, type);
                } catch (Exception ignored) {
                    // Retry without the camera type if the full set was rejected.
                    startForeground(ID, n, type
                        & ~android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
                }
            } else if (android.os.Build.VERSION.SDK_INT >= 29) {
                // REMOTE_MESSAGING exists only from API 34, so here the type is just microphone
                // and/or camera, or 0 when neither is requested.
                int type = mic ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
                if (cam) type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                startForeground(ID, n, type);
            } else {
                startForeground(ID, n);
            }
            // Locks, network watch and poller start only after startForeground succeeded. If
            // PushPoller.start throws, the catch clears running and stops the service, and
            // onDestroy releases any locks already taken.
            running = true; setVoiceLocks(voice); watchNetwork();
            PushPoller.get(this).start();
        }
        catch (Exception e) { running = false; stopSelf(); }
        return START_STICKY;
    }

    /** A PendingIntent that routes a call button back into this service
     *  (onStartCommand → emitVoiceAction). Stable requestCode per button. */
    private PendingIntent action(String name, int code) {
        // The action string alone carries the button name. The fixed requestCode per button
        // (11–14) makes each repost update the same PendingIntent.
        Intent i = new Intent(this, PulsarService.class).setAction(ACTION_PREFIX + name);
        return PendingIntent.getService(this, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Build the call RemoteViews — the compact or expanded variant — with the
     *  mic / deafen / camera / leave buttons wired back into this service.
     *  Theme-aware state icons and accessibility labels are applied on every
     *  call so reposted notifications never keep stale state. */
    private RemoteViews callView(String callName, String roomName, boolean muted, boolean deafened,
                                 boolean cam, boolean compact) {
        RemoteViews rv = new RemoteViews(getPackageName(),
            compact ? R.layout.pw_call_notification_small : R.layout.pw_call_notification);
        rv.setTextViewText(R.id.pw_title, callName);
        // Only the expanded layout shows the room name.
        if (!compact) rv.setTextViewText(R.id.pw_text, roomName);
        boolean dark = (getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The neutral tint for inactive buttons depends on the theme. Active buttons are always
        // white on their "on" background.
        int ctrl = dark ? 0xFFE2E8F0 : 0xFF1E293B;
        rv.setImageViewResource(R.id.pw_btn_mic, muted ? R.drawable.ic_pw_mic_off : R.drawable.ic_pw_mic);
        rv.setInt(R.id.pw_btn_mic, "setBackgroundResource",
            muted ? R.drawable.pw_btn_on_bg : R.drawable.pw_btn_bg);
        rv.setInt(R.id.pw_btn_mic, "setColorFilter", muted ? 0xFFFFFFFF : ctrl);
        rv.setContentDescription(R.id.pw_btn_mic,
            muted ? "Включить микрофон" : "Выключить микрофон");
        rv.setImageViewResource(R.id.pw_btn_deaf, deafened ? R.drawable.ic_pw_headset_off : R.drawable.ic_pw_headset);
        rv.setInt(R.id.pw_btn_deaf, "setBackgroundResource",
            deafened ? R.drawable.pw_btn_on_bg : R.drawable.pw_btn_bg);
        rv.setInt(R.id.pw_btn_deaf, "setColorFilter", deafened ? 0xFFFFFFFF : ctrl);
        rv.setContentDescription(R.id.pw_btn_deaf,
            deafened ? "Включить звук" : "Выключить звук");
        rv.setImageViewResource(R.id.pw_btn_cam, cam ? R.drawable.ic_pw_cam : R.drawable.ic_pw_cam_off);
        rv.setInt(R.id.pw_btn_cam, "setBackgroundResource",
            cam ? R.drawable.pw_btn_cam_on_bg : R.drawable.pw_btn_bg);
        rv.setInt(R.id.pw_btn_cam, "setColorFilter", cam ? 0xFFFFFFFF : ctrl);
        rv.setContentDescription(R.id.pw_btn_cam,
            cam ? "Выключить камеру" : "Включить камеру");
        // The hang-up control keeps the same look in both themes.
        rv.setImageViewResource(R.id.pw_btn_leave, R.drawable.ic_pw_leave);
        rv.setInt(R.id.pw_btn_leave, "setColorFilter", 0xFFFFFFFF);
        rv.setOnClickPendingIntent(R.id.pw_btn_mic, action("mute", 11));
        rv.setOnClickPendingIntent(R.id.pw_btn_deaf, action("deafen", 12));
        rv.setOnClickPendingIntent(R.id.pw_btn_cam, action("camera", 13));
        rv.setOnClickPendingIntent(R.id.pw_btn_leave, action("leave", 14));
        return rv;
    }

    @Override
    public void onDestroy() {
        // Locks and the poller are stopped before the callback is unregistered. netCb is nulled so
        // a later instance of watchNetwork can register again.
        running = false; setVoiceLocks(false);
        PushPoller.get(this).stop();
        if (netCb != null) {
            try {
                ((android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(netCb);
            } catch (Exception ignored) {}
            netCb = null;
        }
        super.onDestroy();
    }
}
