// Stand-in for a device's launcher: runs the app under Robolectric, the Android host here, as the
// launcher would start it, prints what the web view loaded and the plugins registered, and ends.
// Run with: mvn -q test -Dtest=Start
package host;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import ru.dalrilix.app.MainActivity;

import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("ru.dalrilix.app", MainActivity.class.getName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    WebView webView = activity.getBridge().getWebView();
    System.out.println("web view loaded: " + Shadows.shadowOf(webView).getLastLoadedUrl());
    Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
    System.out.println("plugins registered: " + new TreeSet<>(plugins.keySet()));
  }
}
