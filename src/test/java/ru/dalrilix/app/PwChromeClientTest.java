/*
 * Opens the page's file choosers through the WebView's chrome client and answers them as the
 * system would, checking which route each accept type takes and what the page's callback receives.
 * choose launches MainActivity and returns the activity started for a result; picked serves fake
 * content; assertCopies reads the page's uris back through the content resolver.
 */
package ru.dalrilix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PwChromeClientTest extends AppTest {
  /**
   * Holds what the page's callback last received; the test's received::set stands as that
   * callback.
   */
  private final AtomicReference<Uri[]> received = new AtomicReference<>();
  private MainActivity activity;

  /** FileProvider keeps the roots of the first data dir it saw; each test has its own. */
  @Before
  public void forgetFileProviderRoots() {
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  /** The web view opens the page's chooser and returns what the app started for it. */
  private ShadowActivity.IntentForResult choose(int mode, String... types) {
    activity = launch(null).get();
    WebView webView = activity.getBridge().getWebView();
    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::set, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      // Only the Capacitor route uses createIntent; it yields a GET_CONTENT intent for the first
      // type.
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
    });
    // Both the photo picker launchers and Capacitor's chooser start an activity for a result, so
    // either route is seen here.
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private Uri picked(String name, String bytes) {
    Uri uri = Uri.parse("content://picker/" + name);
    // Registers the bytes the content resolver returns for this uri, as a picker's result would
    // offer.
    shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.getBytes()));
    return uri;
  }

  private void assertCopies(String... contents) throws Exception {
    // await retries until the callback has run, so a copy made after the result still counts.
    Uri[] copies = await(received::get);
    assertEquals(contents.length, copies.length);
    for (int i = 0; i < contents.length; i++) {
      // The copies carry the app's FileProvider authority, so they are not the picked uris
      // themselves.
      assertEquals("ru.dalrilix.app.fileprovider", copies[i].getAuthority());
      try (InputStream in = app.getContentResolver().openInputStream(copies[i])) {
        assertArrayEquals(contents[i].getBytes(), in.readAllBytes());
      }
    }
  }

  @Test
  public void imagesForSeveralFilesGoThroughThePhotoPickerAndReachThePageAsCopies() throws Exception {
    // Multiple mode with only image types takes the multi launcher; the started intent asks the
    // picker for at most 20 images.
    ShadowActivity.IntentForResult started = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*");
    assertEquals(20, started.intent.getIntExtra("android.provider.extra.PICK_IMAGES_MAX", 0));
    // A multi-pick returns its uris as ClipData items, here two, in order.
    ClipData clip = ClipData.newRawUri(null, picked("a.jpg", "first"));
    clip.addItem(new ClipData.Item(picked("b.jpg", "second")));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    assertCopies("first", "second");
  }

  @Test
  public void aCancelledPickGivesThePageNull() {
    // A single video type takes the photo picker in single mode.
    ShadowActivity.IntentForResult started = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "video/mp4");
    // A non-null value first, so null afterwards proves the callback ran with null.
    received.set(new Uri[0]);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertNull(received.get());
  }

  @Test
  public void otherTypesGoThroughCapacitorsChooserAndReachThePageAsCopies() throws Exception {
    // A type that is neither image nor video falls to Capacitor's chooser, started with the
    // GET_CONTENT intent.
    ShadowActivity.IntentForResult started = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf");
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
    // A single file comes back as the result's data uri.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked("c.pdf", "third")));
    assertCopies("third");
  }
}
