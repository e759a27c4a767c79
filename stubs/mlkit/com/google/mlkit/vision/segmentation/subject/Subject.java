/* Stand-in for ML Kit's subject: its bitmap, cropped to its box, and where that box starts in the input. */
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public class Subject {
    private final Bitmap bitmap;
    private final int startX;
    private final int startY;

    Subject(Bitmap bitmap, int startX, int startY) {
        this.bitmap = bitmap;
        this.startX = startX;
        this.startY = startY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }
}
