package ru.dalrilix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Long-polls the push server that the page configured (PulsarServicePlugin.setPush) while
 * PulsarService runs, and shows each push as a notification while the app is in the background.
 */
final class PushPoller {

  private static final String TAG = "PwPushPoller";
  /** SharedPreferences with url, token and after, the id of the last push seen. */
  static final String PREFS = "pw_push";
  private static final String CHANNEL = "pw_push";
  static final int CALL_ID = 7200;
  static final int MESSAGE_ID = 7201;

  static volatile boolean appForeground = false;
  static PushPoller instance;

  private final Context context;
  private final Object lock = new Object();
  private Thread loop;
  private boolean kicked;
  private volatile HttpURLConnection conn;

  private PushPoller(Context context) {
    this.context = context;
  }

  static synchronized PushPoller get(Context context) {
    if (instance == null) instance = new PushPoller(context.getApplicationContext());
    return instance;
  }

  /** Starts the loop unless it runs. */
  synchronized void start() {
    if (loop != null) return;
    loop = new Thread(this::run, TAG);
    loop.start();
  }

  synchronized void stop() {
    loop = null;
    kick();
  }

  /** Drops the request in flight and ends any wait: the next request goes out at once. */
  void kick() {
    synchronized (lock) {
      kicked = true;
      lock.notifyAll();
    }
    HttpURLConnection c = conn;
    if (c != null) c.disconnect();
  }

  static void onAppForeground(Context context) {
    appForeground = true;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    nm.cancel(CALL_ID);
    nm.cancel(MESSAGE_ID);
  }

  private synchronized boolean running() {
    return loop == Thread.currentThread();
  }

  private void run() {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long backoff = 0;
    while (running()) {
      String url = prefs.getString("url", null);
      // No server yet: wait until setPush kicks.
      if (url == null) {
        pause(0);
        continue;
      }
      try {
        conn = (HttpURLConnection) new URL(url + "?after=" + prefs.getLong("after", 0)).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
        conn.setConnectTimeout(15000);
        // The server holds the request for about 25 s.
        conn.setReadTimeout(40000);
        if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
        JSONArray pushes = new JSONArray(read(conn.getInputStream()));
        for (int i = 0; i < pushes.length() && running(); i++) {
          JSONObject push = pushes.getJSONObject(i);
          prefs.edit().putLong("after", push.getLong("id")).apply();
          if (!appForeground) show(push);
        }
        backoff = 0;
      } catch (Exception e) {
        Log.w(TAG, "poll failed", e);
        // Waits longer after each failure, up to a minute; a kick ends the wait.
        backoff = Math.min(backoff == 0 ? 1000 : backoff * 2, 60000);
        if (pause(backoff)) backoff = 0;
      } finally {
        conn = null;
      }
    }
  }

  /** Waits ms (0: until kicked); true when a kick ended it. */
  private boolean pause(long ms) {
    synchronized (lock) {
      try {
        if (!kicked) lock.wait(ms);
      } catch (InterruptedException ignored) {
        // ends the wait
      }
      boolean k = kicked;
      kicked = false;
      return k;
    }
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream is = in) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int r; (r = is.read(buf)) != -1; ) os.write(buf, 0, r);
      return os.toString("UTF-8");
    }
  }

  /** A call as the incoming-call notification with Decline; any other kind as a message. */
  private void show(JSONObject push) {
    String kind = push.optString("kind");
    boolean call = "call".equals(kind);
    int id = call ? CALL_ID : MESSAGE_ID;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Сообщения и звонки", NotificationManager.IMPORTANCE_HIGH));
    }
    Intent open = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("pw_push_kind", kind)
        .putExtra("pw_push_data", push.toString());
    PendingIntent pi = PendingIntent.getActivity(context, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_pulsar)
        .setContentTitle(push.optString("title"))
        .setContentText(push.optString("body"))
        .setContentIntent(pi)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE);
    if (call) {
      Intent decline = new Intent(context, PulsarService.class)
          .setAction(PulsarService.ACTION_PREFIX + "push_decline");
      b.setFullScreenIntent(pi, true)
          .addAction(0, "Отклонить", PendingIntent.getService(context, 15, decline,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    nm.notify(id, b.build());
  }
}
