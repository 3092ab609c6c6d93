// Stand-in for the device's WebView provider, which Robolectric (the Android host here) lacks: the
// application that the tests and the start run with reports an installed WebView package, and
// ServiceWorkerController hands out a controller that does nothing. Named in robolectric.properties.
package host;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class WebViewHost extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
