/*
 * Exposes an on-device subject segmenter from Google ML Kit to the JavaScript side of a Capacitor
 * app. segmentImage decodes the base64 image on the calling thread and rejects bad input there. It
 * then runs segmentation on the bridge executor, waiting at most eight seconds. For each of up to
 * three subjects that have a bitmap, it returns normalized bounds, a PNG cutout, a downscaled
 * binary alpha mask, and a closed outline path built from that mask. Any failure after the input
 * decodes resolves with supported false instead of rejecting.
 */
package im.nextmove.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.subject.Subject;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter;
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/** Google ML Kit 主体分割。 */
@CapacitorPlugin(name = "SubjectSegmentation")
public class SubjectSegmentationPlugin extends Plugin {
  /**
   * Passed to Tasks.await. When the wait runs out, await throws, and the catch below turns that
   * into a segment_failed result.
   */
  private static final int SEGMENT_TIMEOUT_SECONDS = 8;
  /**
   * Longest side of the exported mask. For example, a 1024x768 subject bitmap gives a 256x192
   * mask, while smaller bitmaps keep their own size.
   */
  private static final int MASK_MAX_SIDE = 256;
  /**
   * Built on the first getSegmenter call, reused for every later image, and closed when the plugin
   * is destroyed.
   */
  private SubjectSegmenter segmenter;

  /**
   * Called only from the bridge executor inside segmentImage. The options ask for a foreground
   * bitmap, a confidence mask and per-subject bitmaps, but only the per-subject bitmaps are read.
   */
  private SubjectSegmenter getSegmenter() {
    if (segmenter == null) {
      SubjectSegmenterOptions options =
          new SubjectSegmenterOptions.Builder()
              .enableForegroundBitmap()
              .enableForegroundConfidenceMask()
              .enableMultipleSubjects(
                  new SubjectSegmenterOptions.SubjectResultOptions.Builder()
                      .enableSubjectBitmap()
                      .build())
              .build();
      segmenter = SubjectSegmentation.getClient(options);
    }
    return segmenter;
  }

  @Override
  protected void handleOnDestroy() {
    if (segmenter != null) segmenter.close();
  }

  @PluginMethod
  public void getCapabilities(PluginCall call) {
    JSObject data = new JSObject();
    data.put("supported", true);
    call.resolve(data);
  }

  @PluginMethod
  public void warmUp(PluginCall call) {
    JSObject data = new JSObject();
    data.put("ready", true);
    call.resolve(data);
  }

  @PluginMethod
  public void segmentImage(PluginCall call) {
    // Expected to be base64 of encoded image bytes in any format BitmapFactory can decode.
    String imageData = call.getString("data");
    if (imageData == null || imageData.isEmpty()) {
      call.reject("图片数据无效", "INVALID_IMAGE_DATA");
      return;
    }
    final byte[] bytes;
    try {
      // Android's Base64.decode throws IllegalArgumentException on malformed input, so that case
      // is rejected with the same code as empty data.
      bytes = Base64.decode(imageData, Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      call.reject("图片数据无效", "INVALID_IMAGE_DATA");
      return;
    }
    // decodeByteArray returns null for bytes that are not a decodable image.
    Bitmap input = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (input == null) {
      call.reject("图片数据无效", "INVALID_IMAGE_DATA");
      return;
    }
    // A rotation of 0 means the bitmap is taken as already upright.
    InputImage image = InputImage.fromBitmap(input, 0);
    // The wait runs on the bridge executor because Tasks.await blocks its thread and may not be
    // called on the main thread.
    getBridge()
        .execute(
            () -> {
              Task<SubjectSegmentationResult> task = null;
              try {
                task = getSegmenter().process(image);
                SubjectSegmentationResult result =
                    Tasks.await(task, SEGMENT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                List<Subject> subjects = result.getSubjects();
                if (subjects == null || subjects.isEmpty()) {
                  JSObject data = new JSObject();
                  data.put("supported", false);
                  data.put("reason", "segment_failed");
                  call.resolve(data);
                  return;
                }
                JSArray instances = new JSArray();
                // At most three subjects are exported. ids are index plus one, so a skipped
                // subject leaves a gap: if the second has no bitmap, the ids are 1 and 3.
                int limit = Math.min(3, subjects.size());
                for (int i = 0; i < limit; i++) {
                  Subject subject = subjects.get(i);
                  Bitmap bmp = subject.getBitmap();
                  if (bmp == null) continue;
                  // The mask comes from the subject's own bitmap, so its coordinates are
                  // fractions of that bitmap. The bounds place that bitmap in the input image.
                  MaskExport mask = exportAlphaMask(bmp, MASK_MAX_SIDE);
                  // boundsFromBitmap declares JSONException. If it throws, the catch below
                  // resolves with segment_failed.
                  JSArray bounds =
                      boundsFromBitmap(
                          bmp,
                          subject.getStartX(),
                          subject.getStartY(),
                          input.getWidth(),
                          input.getHeight());
                  JSObject inst = new JSObject();
                  inst.put("id", i + 1);
                  inst.put("bounds", bounds);
                  inst.put("cutoutBase64", bitmapToBase64(bmp));
                  if (mask != null) {
                    inst.put("maskBase64", mask.base64);
                    inst.put("maskWidth", mask.width);
                    inst.put("maskHeight", mask.height);
                    // The path is derived from the downscaled mask, so its points are fractions of
                    // the mask size.
                    String path = outlinePathFromMask(mask);
                    if (path != null && !path.isEmpty()) {
                      inst.put("outlinePath", path);
                    }
                  }
                  instances.put(inst);
                }
                // Reached when every examined subject had a null bitmap.
                if (instances.length() == 0) {
                  JSObject data = new JSObject();
                  data.put("supported", false);
                  data.put("reason", "segment_failed");
                  call.resolve(data);
                  return;
                }
                JSObject data = new JSObject();
                data.put("supported", true);
                data.put("instances", instances);
                call.resolve(data);
              } catch (Exception error) {
                JSObject data = new JSObject();
                data.put("supported", false);
                data.put("reason", "segment_failed");
                call.resolve(data);
              } finally {
                // Runs on success and failure alike. The input bitmap is recycled only once the
                // segmenter has finished reading it: at once if the task is done or never began,
                // else when it completes after the wait ran out.
                if (task == null || task.isComplete()) input.recycle();
                else task.addOnCompleteListener(done -> input.recycle());
              }
            });
  }

  /**
   * Holds one byte per mask pixel in row-major order (width * height bytes), each 0 or 255,
   * encoded as base64 without line breaks.
   */
  private static final class MaskExport {
    final String base64;
    final int width;
    final int height;

    MaskExport(String base64, int width, int height) {
      this.base64 = base64;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Uses nearest-neighbour sampling and never upscales, because the scale is capped at 1. For a
   * 1000x500 source with maxSide 256, the scale is 0.256 and the mask is 256x128. Mask pixel
   * (10,5) samples source x=(10/256)*1000=39 and y=(5/128)*500=19.
   */
  private static MaskExport exportAlphaMask(Bitmap source, int maxSide) {
    int sourceWidth = source.getWidth();
    int sourceHeight = source.getHeight();
    // An empty bitmap yields null, and the caller then omits every mask field and the outline.
    if (sourceWidth <= 0 || sourceHeight <= 0) return null;
    double scale = Math.min(1, maxSide / (double) Math.max(sourceWidth, sourceHeight));
    int width = Math.max(1, (int) Math.round(sourceWidth * scale));
    int height = Math.max(1, (int) Math.round(sourceHeight * scale));
    byte[] alpha = new byte[width * height];
    for (int y = 0; y < height; y++) {
      // The clamp keeps a rounded-up sample index inside the source.
      int sy = Math.min(sourceHeight - 1, (int) ((y / (double) height) * sourceHeight));
      for (int x = 0; x < width; x++) {
        int sx = Math.min(sourceWidth - 1, (int) ((x / (double) width) * sourceWidth));
        int pixelAlpha = (source.getPixel(sx, sy) >>> 24) & 0xFF;
        // Alpha of 128 or more becomes 255 and anything lower becomes 0, giving the binary mask
        // that isForeground reads.
        alpha[y * width + x] = pixelAlpha >= 128 ? (byte) 255 : 0;
      }
    }
    return new MaskExport(Base64.encodeToString(alpha, Base64.NO_WRAP), width, height);
  }

  /**
   * Returns [left, top, right, bottom] as fractions of the input image size, covering the bitmap's
   * pixels with alpha of 16 or more, with the bitmap placed at (startX, startY) in the image. right
   * and bottom are exclusive through the +1. For a bitmap at (0, 0) in a 100x50 image with visible
   * pixels in x 10..59 and y 5..44, the result is [0.1, 0.1, 0.6, 0.9].
   */
  private static JSArray boundsFromBitmap(
      Bitmap bmp, int startX, int startY, int imageWidth, int imageHeight) throws JSONException {
    int width = bmp.getWidth();
    int height = bmp.getHeight();
    int[] pixels = new int[width * height];
    bmp.getPixels(pixels, 0, width, 0, 0, width, height);
    int minX = width;
    int minY = height;
    int maxX = 0;
    int maxY = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int alpha = (pixels[y * width + x] >>> 24) & 0xFF;
        if (alpha < 16) continue;
        if (x < minX) minX = x;
        if (y < minY) minY = y;
        if (x > maxX) maxX = x;
        if (y > maxY) maxY = y;
      }
    }
    JSArray bounds = new JSArray();
    // With no visible pixel, min stays at the size and max stays at 0. That case, and a box one
    // pixel wide or tall, both fall back to the central box [0.2, 0.2, 0.8, 0.8].
    if (maxX <= minX || maxY <= minY) {
      bounds.put(0.2);
      bounds.put(0.2);
      bounds.put(0.8);
      bounds.put(0.8);
      return bounds;
    }
    bounds.put((startX + minX) / (float) imageWidth);
    bounds.put((startY + minY) / (float) imageHeight);
    bounds.put((startX + maxX + 1) / (float) imageWidth);
    bounds.put((startY + maxY + 1) / (float) imageHeight);
    return bounds;
  }

  /** 从 alpha mask 提取边界点，按极角排序生成闭合 path（0-1 归一化）。 */
  private static String outlinePathFromMask(MaskExport mask) {
    // Edge points are foreground pixels with at least one background pixel among their four
    // neighbours.
    int width = mask.width;
    int height = mask.height;
    // A mask thinner than two pixels in either direction gets no outline.
    if (width < 2 || height < 2) return null;
    byte[] alpha;
    try {
      alpha = Base64.decode(mask.base64, Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      return null;
    }
    // Guards the indexing below when the decoded data is shorter than width * height.
    if (alpha.length < width * height) return null;
    List<int[]> edge = new ArrayList<>();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (!isForeground(alpha, width, height, x, y)) continue;
        // isForeground reports false outside the mask, so foreground pixels on the mask's own edge
        // always count as border.
        boolean border =
            !isForeground(alpha, width, height, x - 1, y)
                || !isForeground(alpha, width, height, x + 1, y)
                || !isForeground(alpha, width, height, x, y - 1)
                || !isForeground(alpha, width, height, x, y + 1);
        if (border) edge.add(new int[] {x, y});
      }
    }
    // Fewer than three points cannot form a closed shape.
    if (edge.size() < 3) return null;
    long cx = 0;
    long cy = 0;
    for (int[] point : edge) {
      cx += point[0];
      cy += point[1];
    }
    // The centre is the mean of the edge points, not of the filled area, and angles are measured
    // around it.
    final double centerX = cx / (double) edge.size();
    final double centerY = cy / (double) edge.size();
    Collections.sort(edge, Comparator.comparingDouble(a -> Math.atan2(a[1] - centerY, a[0] - centerX)));
    // Thins the path to roughly 120 points. Below 240 edge points the step is 1 and every point is
    // kept. With 500 points the step is 4, keeping indices 0, 4, … 496, which is 125 points.
    int step = Math.max(1, edge.size() / 120);
    StringBuilder path = new StringBuilder();
    for (int i = 0; i < edge.size(); i += step) {
      int[] point = edge.get(i);
      double nx = point[0] / (double) width;
      double ny = point[1] / (double) height;
      // The first point gets M and the rest get L, and Z closes the path. Locale.ROOT keeps the
      // decimal separator a dot.
      path.append(path.length() == 0 ? "M" : "L");
      path.append(String.format(Locale.ROOT, "%.4f,%.4f", nx, ny));
      path.append(" ");
    }
    if (path.length() == 0) return null;
    path.append("Z");
    return path.toString().trim();
  }

  /**
   * Anything out of range counts as background. The threshold of 128 splits the 0/255 values
   * written by exportAlphaMask.
   */
  private static boolean isForeground(byte[] alpha, int width, int height, int x, int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) return false;
    return (alpha[y * width + x] & 0xFF) >= 128;
  }

  /**
   * PNG is lossless and keeps the cutout's transparency, and its encoder ignores the quality
   * argument.
   */
  private static String bitmapToBase64(Bitmap bmp) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
    return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
  }
}
