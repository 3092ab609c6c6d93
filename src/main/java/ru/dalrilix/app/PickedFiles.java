package ru.dalrilix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Копии файлов, выбранных в пикере, в кэше приложения: приёмнику отдаются
 * FileProvider-uri копий вместо исходных content-uri. При любой ошибке
 * копирования уходит исходный uri.
 */
final class PickedFiles {

  private static final String TAG = "PwPickedFiles";
  private static final String DIR = "picked";
  /** Время старта процесса: копии старше него — осиротевшие. */
  static final long PROCESS_START = System.currentTimeMillis();
  /**
   * A single thread runs the copy jobs and prune one after another, never at the same time.
   */
  private static final java.util.concurrent.ExecutorService IO =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  private static final android.os.Handler MAIN =
      new android.os.Handler(android.os.Looper.getMainLooper());

  private PickedFiles() {}

  /**
   * Копирует выбранные пикером файлы в рабочий каталог (в фоне) и отдаёт
   * приёмнику uri копий на главном потоке. Если копирование тянется дольше
   * 900 мс, показывается тост «Готовим файлы…». Пустой выбор отдаётся как null.
   */
  static void deliverCopies(final Context context, final Uri[] uris,
                            final ValueCallback<Uri[]> callback) {
    if (callback == null) return;
    if (uris == null || uris.length == 0) {
      callback.onReceiveValue(null);
      return;
    }
    final Context appCtx = context.getApplicationContext();
    // The flag is read and written only on the main thread. The toast is skipped if the copies
    // arrive before the 900 ms delay.
    final boolean[] done = {false};
    final Runnable flash = () -> {
      if (done[0]) return;
      Toast.makeText(appCtx, "Готовим файлы…", Toast.LENGTH_SHORT).show();
    };
    MAIN.postDelayed(flash, 900);
    IO.execute(() -> {
      final Uri[] copies = new Uri[uris.length];
      for (int i = 0; i < uris.length; i++) {
        copies[i] = copyOrSame(appCtx, uris[i]); // при ошибке вернёт исходный uri
      }
      MAIN.post(() -> {
        done[0] = true;
        MAIN.removeCallbacks(flash);
        // An exception thrown by the receiver is logged so it can't crash the main thread.
        try {
          callback.onReceiveValue(copies);
        } catch (Exception e) {
          Log.w(TAG, "deliver failed", e);
        }
      });
    });
  }

  /** Оборачивает коллбэк: приёмник получит копии вместо исходных uri. */
  static ValueCallback<Uri[]> copying(final Context context,
                                      final ValueCallback<Uri[]> callback) {
    return uris -> deliverCopies(context, uris, callback);
  }

  /**
   * content-uri открываем сами, читаем до EOF, пишем на диск и отдаём
   * FileProvider-uri. Любая ошибка — отдаём оригинал как есть.
   */
  static Uri copyOrSame(Context context, Uri uri) {
    if (uri == null) return null;
    if (!"content".equals(uri.getScheme())) return uri; // file:// и пр. не копируем
    String authority = uri.getAuthority();
    if (authority != null && authority.equals(context.getPackageName() + ".fileprovider")) {
      return uri; // уже наш FileProvider-uri — копировать копию незачем
    }
    ContentResolver resolver = context.getContentResolver();
    // Each copy gets its own random subdirectory. Files with the same display name don't collide
    // and keep their name.
    File dir = new File(new File(context.getCacheDir(), DIR), UUID.randomUUID().toString());
    File out = null;
    try {
      // mkdirs returns false when the directory already exists, so the isDirectory check is needed
      // too.
      if (!dir.mkdirs() && !dir.isDirectory()) return uri;
      String mime = resolver.getType(uri);
      String name = displayName(resolver, uri);
      out = new File(dir, fileName(name, mime));
      try (InputStream in = resolver.openInputStream(uri);
           OutputStream os = new FileOutputStream(out)) {
        if (in == null) throw new IOException("no stream");
        byte[] buf = new byte[65536];
        for (int r; (r = in.read(buf)) != -1; ) os.write(buf, 0, r);
      }
      // A zero-byte copy counts as a failure, and the original uri is returned instead.
      if (out.length() == 0) throw new IOException("empty");
      return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", out);
    } catch (Exception e) {
      Log.w(TAG, "copy failed, passing the original uri", e);
      if (out != null) out.delete();
      // This only removes the directory once it is empty, which is why the file is deleted first.
      dir.delete();
      return uri;
    }
  }

  private static String displayName(ContentResolver resolver, Uri uri) {
    try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (i >= 0) return c.getString(i);
      }
    } catch (Exception ignore) {
      // нет метаданных — возьмём хвост пути
    }
    // This may be null. fileName turns null into "file".
    return uri.getLastPathSegment();
  }

  /** Безопасное имя файла с расширением от mime, если в имени его нет. */
  static String fileName(String name, String mime) {
    String base = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    if (base.startsWith(".")) base = "file" + base;
    if (TextUtils.isEmpty(base)) base = "file";
    // The name is cut from the front so the extension survives. A 130-char name keeps its last 120
    // chars.
    if (base.length() > 120) base = base.substring(base.length() - 120);
    String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    if (ext != null && !base.toLowerCase().endsWith("." + ext.toLowerCase())) {
      // Дописываем расширение, только если суффикс имени не даёт тот же mime.
      String encoded = Uri.encode(base);
      // The name is encoded so spaces and similar characters don't break the URL-based suffix
      // parsing.
      String declared = MimeTypeMap.getFileExtensionFromUrl(encoded);
      String fromSuffix = TextUtils.isEmpty(declared) ? null
          : MimeTypeMap.getSingleton().getMimeTypeFromExtension(declared.toLowerCase());
      // An extension is appended only when the existing suffix maps to a different mime. "photo"
      // with image/jpeg gets the mime's extension. A ".jpeg" name with image/jpeg is left
      // unchanged.
      if (fromSuffix == null || !fromSuffix.equalsIgnoreCase(mime)) base = base + "." + ext;
    }
    return base;
  }

  /**
   * Убираем осиротевшие копии: всё, что старше текущего процесса, удаляем,
   * более новое не трогаем. Фоном, вне UI-потока.
   */
  static void prune(Context context) {
    final File dir = new File(context.getApplicationContext().getCacheDir(), DIR);
    IO.execute(() -> {
      File[] sessions = dir.listFiles();
      // listFiles gives null when the directory doesn't exist yet.
      if (sessions == null) return;
      for (File s : sessions) {
        if (s.lastModified() < PROCESS_START) deleteTree(s);
      }
    });
  }

  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    // File.delete fails on a non-empty directory, so children are removed first.
    if (children != null) for (File c : children) deleteTree(c);
    //noinspection ResultOfMethodCallIgnored
    f.delete();
  }
}
