/*
 * Checks MainActivity through a full Robolectric launch: the page and plugin it loads, the content
 * view's background and inset padding, removal of old picked files, keeping the WebView running
 * while voice is on, and how a tapped push intent reaches the page. Each test goes through
 * AppTest's launch, page and toPage, so plugin calls pass the bridge's JavaScript interface and
 * main looper as in the app.
 */
package ru.dalrilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class MainActivityTest extends AppTest {

  @Test
  public void launchOpensThePageWithThePluginDarkBackgroundAndInsetPadding() throws Exception {
    File old = new File(app.getCacheDir(), "picked/old");
    // The directory is dated one minute before PickedFiles.PROCESS_START, so it counts as left by
    // an earlier process; the test's last line waits for launch to remove it.
    assertTrue(old.mkdirs() && old.setLastModified(PickedFiles.PROCESS_START - 60000));
    MainActivity a = launch(null).get();
    assertEquals("https://localhost", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
    assertTrue(a.getBridge().getPlugin("PulsarService").getInstance() instanceof PulsarServicePlugin);
    View content = a.findViewById(android.R.id.content);
    assertEquals(0xff070b14, ((ColorDrawable) content.getBackground()).getColor());
    // With only system-bar insets of 1, 2, 3 and 4, the padding must match them side by side.
    WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4));
    ViewCompat.dispatchApplyWindowInsets(content, insets.build());
    assertEquals("1 2 3 4", content.getPaddingLeft() + " " + content.getPaddingTop() + " "
        + content.getPaddingRight() + " " + content.getPaddingBottom());
    // With an IME inset of 300 added at the bottom, the expected bottom padding is 300, the
    // keyboard's inset, not the bar's 4.
    ViewCompat.dispatchApplyWindowInsets(content,
        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertEquals(300, content.getPaddingBottom());
    // await retries for up to 10 s (200 tries, 50 ms apart), idling the main looper between tries,
    // so a removal that ends after setup still passes.
    await(() -> !old.exists());
  }

  @Test
  public void pausingKeepsTheWebViewRunningOnlyWhileVoiceIsOn() {
    ActivityController<MainActivity> c = launch(null);
    ShadowWebView webView = shadowOf(c.get().getBridge().getWebView());
    // The shadow's flag is cleared first, so only an onResume made during pause counts.
    ReflectionHelpers.setField(webView, "onResumeCalled", false);
    c.pause();
    assertFalse(webView.wasOnResumeCalled());
    c.resume();
    // With voice on, pausing must call the WebView's onResume again, so it keeps running.
    PulsarService.voiceActive = true;
    ReflectionHelpers.setField(webView, "onResumeCalled", false);
    c.pause();
    assertTrue(webView.wasOnResumeCalled());
  }

  @Test
  public void aTappedCallPushReachesThePageOnceAndWakesTheScreen() throws Exception {
    // The extras match those on PushPoller's tap intent for a call.
    MainActivity a = launch(new Intent().putExtra("pw_push_kind", "call")
        .putExtra("pw_push_data", "{\"id\":1,\"kind\":\"call\"}")).get();
    assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn());
    // The listener is added after launch; the push was emitted with retain, so it waits for this
    // listener.
    page(a, "addListener", "{\"eventName\":\"push\"}");
    ShadowWebView webView = shadowOf(a.getBridge().getWebView());
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    int pushes = 0;
    // The main looper runs one task at a time, with the last script cleared before each, so every
    // push sent to the page is counted apart; a count of one shows a second hand-over of the same
    // intent does not deliver it again.
    while (!main.isIdle()) {
      ReflectionHelpers.setField(webView, "lastEvaluatedJavascript", null);
      main.runOneTask();
      String js = webView.getLastEvaluatedJavascript();
      // The data is JSON text inside the event's JSON, hence the escaped quotes around id.
      if (js != null && js.contains("\"kind\":\"call\",\"data\":\"{\\\"id\\\":1")) pushes++;
    }
    assertEquals(1, pushes);
  }

  @Test
  public void aTappedMessagePushOnlyReachesThePage() throws Exception {
    MainActivity a = launch(new Intent().putExtra("pw_push_kind", "message")
        .putExtra("pw_push_data", "{}")).get();
    // A message push must set neither lock-screen flag.
    assertFalse(shadowOf(a).getShowWhenLocked() || shadowOf(a).getTurnScreenOn());
    page(a, "addListener", "{\"eventName\":\"push\"}");
    assertTrue(toPage(a).contains("\"kind\":\"message\""));
  }
}
