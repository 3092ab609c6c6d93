/*
 * Drives PulsarService as the page does, through the plugin's start and stop, and checks the
 * foreground notification, the voice panel with its locks, and events the service sends back. The
 * shadow application only records started services, so startFromPage builds the service from the
 * first intent and each later page call is replayed with withIntent and a new startCommand id.
 * Events are read with toPage, which returns the last script the bridge evaluated.
 */
package ru.dalrilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class PulsarServiceTest extends AppTest {

  /**
   * The notification most recently passed to startForeground.
   */
  private Notification notification(ServiceController<PulsarService> s) {
    return shadowOf(s.get()).getLastForegroundNotification();
  }

  @Test
  public void thePageStartsUpdatesAndStopsTheStatusNotification() throws Exception {
    MainActivity a = launch(null).get();
    // Empty options put no extras on the intent, so the default title and text must show.
    ServiceController<PulsarService> s = startFromPage(a, "{}");
    Notification n = notification(s);
    assertEquals(PulsarService.ID, shadowOf(s.get()).getLastForegroundNotificationId());
    assertEquals("pw_service", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith("на связи"));
    assertEquals("Получаю сообщения", n.extras.getString(Notification.EXTRA_TEXT));
    // A second start with title and text reaches the running service as a new start command and
    // replaces both lines.
    page(a, "start", "{\"title\":\"Room\",\"text\":\"3 online\"}");
    n = notification(s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2));
    assertEquals("Room", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("3 online", n.extras.getString(Notification.EXTRA_TEXT));
    // Stop must reach stopService with PulsarService as the component.
    page(a, "stop", "{}");
    assertEquals(PulsarService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void voiceShowsTheCallPanelAndHoldsTheLocksUntilItEnds() throws Exception {
    MainActivity a = launch(null).get();
    // Voice on, muted and camera set; deafened is left out.
    ServiceController<PulsarService> s = startFromPage(a, "{\"voice\":true,\"muted\":true,\"camera\":true}");
    Notification n = notification(s);
    // With voice on, the collapsed view and the expanded panel both use the call layouts.
    assertEquals(R.layout.pw_call_notification_small, n.contentView.getLayoutId());
    assertEquals(R.layout.pw_call_notification, n.bigContentView.getLayoutId());
    View panel = n.bigContentView.apply(app, null);
    // Muted gives the mic-off icon; deafened, never given, leaves the headset icon.
    assertEquals(R.drawable.ic_pw_mic_off, shadowOf(((ImageButton) panel.findViewById(R.id.pw_btn_mic))
        .getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.ic_pw_headset, shadowOf(((ImageButton) panel.findViewById(R.id.pw_btn_deaf))
        .getDrawable()).getCreatedFromResId());
    PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
    // The Wi-Fi lock is read from the service's private field wifi.
    WifiManager.WifiLock wifi = ReflectionHelpers.getField(s.get(), "wifi");
    assertTrue(wake.isHeld() && wifi.isHeld());
    // Voice off must release both locks the voice start took.
    page(a, "start", "{\"voice\":false}");
    s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertFalse(wake.isHeld() || wifi.isHeld());
  }

  @Test
  public void aCallButtonReachesThePageAsAVoiceAction() throws Exception {
    MainActivity a = launch(null).get();
    // The listener comes first: voiceAction is emitted without retain, so an event sent before it
    // is lost.
    page(a, "addListener", "{\"eventName\":\"voiceAction\"}");
    ServiceController<PulsarService> s = startFromPage(a, "{\"voice\":true}");
    // Clicking the mic button sends its PendingIntent, which the shadow records as the next
    // started service; replaying it makes the service emit the action.
    notification(s).bigContentView.apply(app, null).findViewById(R.id.pw_btn_mic).performClick();
    s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(toPage(a).contains("\"data\":{\"action\":\"mute\"}"));
  }

  @Test
  public void networkChangesReachThePage() throws Exception {
    MainActivity a = launch(null).get();
    page(a, "addListener", "{\"eventName\":\"network\"}");
    startFromPage(a, "{}");
    // The first network callback registered with ConnectivityManager, taken as the service's.
    ConnectivityManager.NetworkCallback cb =
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    cb.onAvailable(ShadowNetwork.newInstance(1));
    // Losing network 1 right after it came up must send the state lost.
    cb.onLost(ShadowNetwork.newInstance(1));
    assertTrue(toPage(a).contains("\"data\":{\"state\":\"lost\"}"));
    // A new network becoming available must then send available.
    cb.onAvailable(ShadowNetwork.newInstance(2));
    assertTrue(toPage(a).contains("\"data\":{\"state\":\"available\"}"));
  }
}
