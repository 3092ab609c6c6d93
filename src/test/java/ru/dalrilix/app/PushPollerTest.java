/*
 * Runs PushPoller against a PushServer on loopback. Setup points the poller at the server through
 * the page's setPush and starts the service, which starts the poller; tests then push through the
 * server and watch the notification manager, the after preference or the time taken. The poller
 * works on its own thread, so results are awaited rather than read at once. This class's @After
 * stops the server; AppTest's stops the poller.
 */
package ru.dalrilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import host.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushPollerTest extends AppTest {
  /**
   * Has no id: the server adds one, so the first push is id 1.
   */
  private static final String MESSAGE = "{\"kind\":\"message\",\"title\":\"Hi\",\"body\":\"there\"}";
  private PushServer server;
  private ActivityController<MainActivity> activity;
  private ServiceController<PulsarService> service;
  private ShadowNotificationManager notifications;

  /** The page configures the push server and starts the service, which starts the poller. */
  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, read back in setPush.
    server = new PushServer(0, "secret");
    activity = launch(null);
    setPush(server, "secret");
    service = startFromPage(activity.get(), "{}");
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
  }

  @After
  public void stopServer() {
    server.http.stop(0);
  }

  private void setPush(PushServer s, String token) throws InterruptedException {
    page(activity.get(), "setPush", "{\"url\":\"http://127.0.0.1:" + s.http.getAddress().getPort()
        + "/poll\",\"token\":\"" + token + "\"}");
  }

  @Test
  public void pushesInTheBackgroundAreShownAndDeclineRemovesTheCall() throws Exception {
    // The test expects a paused activity to make pushes show as notifications.
    activity.pause();
    server.push(MESSAGE);
    // The tap intent on the notification must carry the kind and the whole push as JSON text.
    Intent tap = shadowOf(await(() -> notifications.getNotification(PushPoller.MESSAGE_ID)).contentIntent)
        .getSavedIntent();
    assertEquals("message", tap.getStringExtra("pw_push_kind"));
    assertTrue(tap.getStringExtra("pw_push_data").contains("\"title\":\"Hi\""));
    server.push("{\"kind\":\"call\",\"title\":\"Anna\"}");
    Notification call = await(() -> notifications.getNotification(PushPoller.CALL_ID));
    assertEquals(Notification.CATEGORY_CALL, call.category);
    assertEquals("call", shadowOf(call.fullScreenIntent).getSavedIntent().getStringExtra("pw_push_kind"));
    // Replaying the Decline action through the service must remove the call notification.
    service.withIntent(shadowOf(call.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertNull(notifications.getNotification(PushPoller.CALL_ID));
    // Resuming runs the foreground path, which cancels both the call and message ids.
    activity.resume();
    assertNull(notifications.getNotification(PushPoller.MESSAGE_ID));
  }

  @Test
  public void inTheForegroundNothingIsShownButThePushIsSeen() throws Exception {
    server.push(MESSAGE);
    // after reaching 1 means push 1 was read and recorded.
    await(() -> app.getSharedPreferences(PushPoller.PREFS, Context.MODE_PRIVATE).getLong("after", 0) == 1);
    // run writes after before calling show, so this pause leaves time for a notification that must
    // not appear.
    Thread.sleep(300);
    assertNull(notifications.getNotification(PushPoller.MESSAGE_ID));
  }

  @Test
  public void aWrongTokenShowsNothingAndIsRetried() throws Exception {
    // The server answers 401, so each poll fails and the poller backs off 1 s, then 2 s, then 4 s.
    setPush(server, "wrong");
    activity.pause();
    server.push(MESSAGE);
    // 1.5 s covers the first failure and the retry at about 1 s.
    Thread.sleep(1500);
    assertNull(notifications.getNotification(PushPoller.MESSAGE_ID));
    // Written without a kick, the token is read on the next retry, about 3 s in after waits of 1 s
    // and 2 s, well inside await's 10 s.
    app.getSharedPreferences(PushPoller.PREFS, Context.MODE_PRIVATE).edit().putString("token", "secret").commit();
    await(() -> notifications.getNotification(PushPoller.MESSAGE_ID));
  }

  @Test
  public void aNewServerIsPolledAtOnceAndNotAfterTheHeldPoll() throws Exception {
    activity.pause();
    PushServer other = new PushServer(0, "secret");
    try {
      // Gives the poller time to have a request held by the first server.
      Thread.sleep(300);
      // setPush kicks: kicked is set and the held connection dropped, the read fails, and pause
      // returns at once because kicked is already true, so the new server is asked at once instead
      // of after the old poll's 25 s.
      setPush(other, "secret");
      other.push(MESSAGE);
      long t = System.currentTimeMillis();
      await(() -> notifications.getNotification(PushPoller.MESSAGE_ID));
      assertTrue(System.currentTimeMillis() - t < 5000);
    } finally {
      other.http.stop(0);
    }
  }
}
