/*
 * Stand-in for ML Kit's subject segmenter. Pixels whose colour differs from the image's top-left
 * (border) colour are grouped into 4-connected regions; each region is a subject, largest first,
 * with a bitmap of the region's bounding box, placed at its start in the input, transparent
 * outside the region. Segmenting runs on the segmenter's own thread until close.
 */
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubjectSegmenter {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public Task<SubjectSegmentationResult> process(InputImage image) {
        Bitmap input = image.getBitmapInternal();
        return Tasks.call(worker, () -> segment(input));
    }

    /** Stops the worker thread; a later process call is refused. */
    public void close() {
        worker.shutdown();
    }

    private static SubjectSegmentationResult segment(Bitmap input) {
        int width = input.getWidth(), height = input.getHeight();
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = pixels[0];
        boolean[] seen = new boolean[pixels.length];
        List<int[]> regions = new ArrayList<>();
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || pixels[start] == border) continue;
            int[] region = new int[pixels.length];
            int size = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int at = queue.poll();
                region[size++] = at;
                int x = at % width, y = at / width;
                int[] next = {x > 0 ? at - 1 : -1, x < width - 1 ? at + 1 : -1, y > 0 ? at - width : -1, y < height - 1 ? at + width : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && pixels[n] != border) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            int[] exact = new int[size];
            System.arraycopy(region, 0, exact, 0, size);
            regions.add(exact);
        }
        regions.sort((a, b) -> Integer.compare(b.length, a.length));
        List<Subject> subjects = new ArrayList<>();
        for (int[] region : regions) {
            int left = width, top = height, right = 0, bottom = 0;
            for (int at : region) {
                left = Math.min(left, at % width);
                top = Math.min(top, at / width);
                right = Math.max(right, at % width);
                bottom = Math.max(bottom, at / width);
            }
            int boxWidth = right - left + 1, boxHeight = bottom - top + 1;
            int[] cut = new int[boxWidth * boxHeight];
            for (int at : region) cut[(at / width - top) * boxWidth + at % width - left] = pixels[at];
            subjects.add(new Subject(Bitmap.createBitmap(cut, boxWidth, boxHeight, Bitmap.Config.ARGB_8888), left, top));
        }
        return new SubjectSegmentationResult(subjects);
    }
}
