package ru.dalrilix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Runs the app as it joins its parts: MainActivity's bridge, the page's plugin calls, the service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  final Application app = RuntimeEnvironment.getApplication();

  @After
  public void stopStatics() {
    PulsarService.voiceActive = false;
    if (PushPoller.instance != null) PushPoller.instance.stop();
    PushPoller.instance = null;
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The page calls a PulsarService method, as the bridge's JavaScript posts it. */
  static void page(MainActivity a, String method, String options) throws InterruptedException {
    ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"PulsarService\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch handled = new CountDownLatch(1);
    a.getBridge().execute(handled::countDown);
    handled.await(5, TimeUnit.SECONDS);
  }

  /** What the bridge last sent the page. */
  static String toPage(MainActivity a) {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  /** The page starts PulsarService through the plugin, which runs with the intent it sent. */
  ServiceController<PulsarService> startFromPage(MainActivity a, String options) throws InterruptedException {
    page(a, "start", options);
    return Robolectric.buildService(PulsarService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
  }

  static <T> T await(Supplier<T> value) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      T v = value.get();
      if (v != null && !Boolean.FALSE.equals(v)) return v;
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    throw new AssertionError("timed out");
  }
}
