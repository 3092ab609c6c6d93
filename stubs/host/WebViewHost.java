// Stand-in for the device's WebView provider, which Robolectric (the Android host here) lacks: the
// application that the tests and the start run with reports an installed WebView package, and
// ServiceWorkerController hands out a controller that does nothing, and a file chooser's result is
// read as the provider reads it. Named in robolectric.properties.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;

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

  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
          ? new Uri[] {data.getData()} : null;
    }
  }
}
