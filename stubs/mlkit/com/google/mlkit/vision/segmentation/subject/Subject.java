/* Stand-in for ML Kit's subject: its bitmap, the input's size, transparent outside the subject. */
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public class Subject {
    private final Bitmap bitmap;

    Subject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
