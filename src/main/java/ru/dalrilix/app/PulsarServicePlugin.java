package ru.dalrilix.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's way to the native side: starts, updates and stops {@link PulsarService}, configures
 * {@link PushPoller}, and hands voice actions, network changes and tapped pushes back as events.
 */
@CapacitorPlugin(name = "PulsarService")
public class PulsarServicePlugin extends Plugin {

  /** The loaded instance while a bridge is up; the static emitters do nothing without it. */
  private static volatile PulsarServicePlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    if (instance == this) instance = null;
  }

  /** Starts the service, or updates its notification, with those extras the page gives. */
  @PluginMethod
  public void start(PluginCall call) {
    Intent i = new Intent(getContext(), PulsarService.class);
    for (String k : new String[] {"title", "text"}) {
      if (call.getData().has(k)) i.putExtra(k, call.getString(k));
    }
    for (String k : new String[] {"voice", "mic", "muted", "deafened", "camera"}) {
      if (call.getData().has(k)) i.putExtra(k, call.getData().optBoolean(k));
    }
    ContextCompat.startForegroundService(getContext(), i);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(new Intent(getContext(), PulsarService.class));
    call.resolve();
  }

  /** Keeps the push server's url and token where PushPoller reads them, and polls at once. */
  @PluginMethod
  public void setPush(PluginCall call) {
    String url = call.getString("url");
    if (url == null) {
      call.reject("url is required");
      return;
    }
    getContext().getSharedPreferences(PushPoller.PREFS, Context.MODE_PRIVATE).edit()
        .putString("url", url).putString("token", call.getString("token")).apply();
    PushPoller.get(getContext()).kick();
    call.resolve();
  }

  static void emitVoiceAction(String action) {
    emit("voiceAction", new JSObject().put("action", action), false);
  }

  static void emitNetwork(String state) {
    emit("network", new JSObject().put("state", state), false);
  }

  /**
   * A tapped push (extras pw_push_kind and pw_push_data, set by PushPoller) becomes the event
   * "push", kept until the page listens. The extra is consumed, so the intent that a cold start
   * hands over twice reaches the page once.
   */
  static void deliverPushIntent(Intent intent) {
    if (intent == null || intent.getStringExtra("pw_push_kind") == null) return;
    JSObject data = new JSObject().put("kind", intent.getStringExtra("pw_push_kind"))
        .put("data", intent.getStringExtra("pw_push_data"));
    intent.removeExtra("pw_push_kind");
    emit("push", data, true);
  }

  private static void emit(String event, JSObject data, boolean retain) {
    PulsarServicePlugin p = instance;
    if (p != null) p.notifyListeners(event, data, retain);
  }
}
