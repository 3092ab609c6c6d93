package ru.dalrilix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.List;

/**
 * Routes the page's file choosers: images and videos through the system photo picker, anything
 * else through Capacitor's chooser. Either way the page receives PickedFiles copies.
 */
public class PwChromeClient extends BridgeWebChromeClient {

  /** The page's callback, wrapped by PickedFiles.copying, while a photo picker is open. */
  private static ValueCallback<Uri[]> pending;

  private final Context context;
  private final ActivityResultLauncher<PickVisualMediaRequest> multiLauncher;
  private final ActivityResultLauncher<PickVisualMediaRequest> singleLauncher;

  public PwChromeClient(Bridge bridge, ActivityResultLauncher<PickVisualMediaRequest> multiLauncher,
                        ActivityResultLauncher<PickVisualMediaRequest> singleLauncher) {
    super(bridge);
    this.context = bridge.getContext();
    this.multiLauncher = multiLauncher;
    this.singleLauncher = singleLauncher;
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                   FileChooserParams params) {
    boolean image = false, video = false, other = false;
    for (String type : params.getAcceptTypes()) {
      if (type.startsWith("image/")) image = true;
      else if (type.startsWith("video/")) video = true;
      else other = true;
    }
    if (other || !(image || video) || params.isCaptureEnabled()) {
      return super.onShowFileChooser(webView, PickedFiles.copying(context, callback), params);
    }
    pending = PickedFiles.copying(context, callback);
    PickVisualMedia.VisualMediaType type = !video ? PickVisualMedia.ImageOnly.INSTANCE
        : !image ? PickVisualMedia.VideoOnly.INSTANCE : PickVisualMedia.ImageAndVideo.INSTANCE;
    PickVisualMediaRequest request = new PickVisualMediaRequest.Builder().setMediaType(type).build();
    (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE ? multiLauncher : singleLauncher)
        .launch(request);
    return true;
  }

  /** The photo picker's result; null or an empty list gives the page null. */
  static void deliver(List<Uri> uris) {
    ValueCallback<Uri[]> callback = pending;
    pending = null;
    if (callback != null) callback.onReceiveValue(uris == null ? null : uris.toArray(new Uri[0]));
  }
}
