/*
 * Stand-in for ML Kit subject segmentation, which no registry serves. It segments for real but
 * simply: see SubjectSegmenter.
 */
package com.google.mlkit.vision.segmentation.subject;

public final class SubjectSegmentation {
    private SubjectSegmentation() {}

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return new SubjectSegmenter();
    }
}
