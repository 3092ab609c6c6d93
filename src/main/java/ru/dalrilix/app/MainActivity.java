/*
 * Hosts the Capacitor bridge web view and ties the activity lifecycle to push polling, call
 * wake-up and file picking. onCreate registers the plugin, wakes the screen for call pushes,
 * forwards the launch intent, clears stale picked-file copies, hands the picker launchers to
 * PwChromeClient and pads content by system insets; onNewIntent repeats the wake-and-forward steps
 * for later intents.
 */
package ru.dalrilix.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onPause() {
    super.onPause();
    PushPoller.appForeground = false;
    // super.onPause has just paused the web view; while voice is active it is resumed at once, so
    // its timers keep running in the background.
    if (PulsarService.voiceActive && getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().onResume();
      getBridge().getWebView().resumeTimers();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    PushPoller.onAppForeground(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Wake-up runs before the intent is handed to the plugin, in the same order as in onCreate.
    wakeForCall(intent);
    PulsarServicePlugin.deliverPushIntent(intent);
  }

  private void wakeForCall(Intent intent) {
    if (intent == null) return;
    if (!"call".equals(intent.getStringExtra("pw_push_kind"))) return;
    // setShowWhenLocked and setTurnScreenOn exist only from API 27; older devices skip the
    // wake-up.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // регистрируем до super.onCreate
    registerPlugin(PulsarServicePlugin.class);
    super.onCreate(savedInstanceState);
    wakeForCall(getIntent());
    // пуск по тапу на пуш — передаём интент плагину
    PulsarServicePlugin.deliverPushIntent(getIntent());
    PickedFiles.prune(this);

    // Launchers must be registered before the activity starts, hence here in onCreate; the
    // multiple picker caps the selection at 20 items.
    final androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest> multiLauncher =
        registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(20), PwChromeClient::deliver);
    final androidx.activity.result.ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest> singleLauncher =
        registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
          // A cancelled single pick gives null; otherwise the one uri is wrapped in a list so
          // deliver gets the same shape as from the multiple picker.
          if (uri == null) PwChromeClient.deliver(null);
          else PwChromeClient.deliver(java.util.Collections.singletonList(uri));
        });
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().setWebChromeClient(new PwChromeClient(getBridge(), multiLauncher, singleLauncher));
    }

    // Тёмный фон на корневом контенте. Раскладку поджимаем паддингом
    // по системным барам, вырезу экрана и клавиатуре.
    final android.view.View content = findViewById(android.R.id.content);
    content.setBackgroundColor(android.graphics.Color.parseColor("#070b14"));

    final androidx.core.view.WindowInsetsControllerCompat insetsCtrl =
        new androidx.core.view.WindowInsetsControllerCompat(getWindow(), content);
    insetsCtrl.setAppearanceLightStatusBars(false);
    insetsCtrl.setAppearanceLightNavigationBars(false);

    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
      androidx.core.graphics.Insets bars = insets.getInsets(
          androidx.core.view.WindowInsetsCompat.Type.systemBars()
              | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
      androidx.core.graphics.Insets ime = insets.getInsets(
          androidx.core.view.WindowInsetsCompat.Type.ime());
      // снизу берём большее: клавиатура (ime) или системная навигация
      v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
      // CONSUMED keeps these insets from reaching child views.
      return androidx.core.view.WindowInsetsCompat.CONSUMED;
    });
  }
}
