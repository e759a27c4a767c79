/*
 * Stand-in for ML Kit's subject segmenter. Pixels whose colour differs from the image's top-left
 * (border) colour are grouped into 4-connected regions; each region is a subject, largest first,
 * with a bitmap of the input's size that is transparent outside the region.
 */
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SubjectSegmenter {
    public Task<SubjectSegmentationResult> process(InputImage image) {
        Bitmap input = image.getBitmapInternal();
        return Tasks.call(Executors.newSingleThreadExecutor(), () -> segment(input));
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
            int[] cut = new int[pixels.length];
            for (int at : region) cut[at] = pixels[at];
            subjects.add(new Subject(Bitmap.createBitmap(cut, width, height, Bitmap.Config.ARGB_8888)));
        }
        return new SubjectSegmentationResult(subjects);
    }
}
