/*
 * Saves a base64-encoded image from the web layer into the shared Pictures/NextMove collection
 * through MediaStore, on Android Q and later only, and refuses the call while the plugin is
 * paused. The bytes are decoded once and only their header is read for MIME type and size. They
 * are then written into a pending MediaStore row that is published only after the write succeeds,
 * and any failure deletes that row and rejects the call.
 */
package im.nextmove.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "PhotoSaver")
public class PhotoSaverPlugin extends Plugin {
  /**
   * Volatile so a write from the resume and pause hooks is seen by saveImage, whatever thread it
   * runs on.
   */
  private volatile boolean resumed;

  @PluginMethod
  public void saveImage(PluginCall call) {
    // The RELATIVE_PATH and IS_PENDING columns used below exist only from API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("Use system sharing on this Android version", "UNSUPPORTED");
      return;
    }
    if (!resumed) {
      call.reject("App is inactive", "INACTIVE");
      return;
    }
    String data = call.getString("data");
    // The length cap is checked on the encoded string, so an oversized payload is turned away
    // before any decoded array is allocated.
    if (data == null || data.length() > 11184818) {
      call.reject("Invalid image data", "INVALID_IMAGE");
      return;
    }
    ContentResolver resolver = getContext().getContentResolver();
    Uri uri = null;
    try {
      // A malformed base64 string throws IllegalArgumentException, which the RuntimeException
      // branch reports as SAVE_FAILED.
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Bounds-only decoding fills outMimeType, outWidth and outHeight without allocating pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      String name = ImageSavePolicy.fileName(call.getString("fileName"), options.outMimeType, options.outWidth, options.outHeight, bytes.length);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, options.outMimeType);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NextMove");
      // A pending row stays hidden from other apps until IS_PENDING is cleared below.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("Unable to create image");
      // Try-with-resources closes the stream before publishing, so the row is never made visible
      // with a partial write.
      try (OutputStream output = resolver.openOutputStream(uri)) {
        if (output == null) throw new IOException("Unable to open image");
        output.write(bytes);
      }
      ContentValues publish = new ContentValues();
      publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
      if (resolver.update(uri, publish, null, null) != 1) throw new IOException("Unable to publish image");
      call.resolve();
    } catch (IOException | RuntimeException error) {
      // uri is non-null only after insert succeeded, so cleanup deletes only the row this call
      // created. A failed delete is swallowed so the original error is the one reported.
      if (uri != null) {
        try { resolver.delete(uri, null, null); } catch (RuntimeException ignored) {}
      }
      call.reject("Unable to save card", "SAVE_FAILED", error);
    }
  }

  @Override
  protected void handleOnResume() { resumed = true; }

  @Override
  protected void handleOnPause() { resumed = false; }
}
