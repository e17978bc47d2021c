// Stand-in for Google Play services vision's FaceDetector (the real one needs the device's Play
// services): only the members MotionDetector calls. It finds one face the plain way: the box of
// the pixels whose brightness differs clearly from the top-left pixel's.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

public class FaceDetector {
    public static final int NO_LANDMARKS = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int FAST_MODE = 0;

    /** How far (0 to 255) a pixel's brightness must be from the top-left one to count as face. */
    static final int BRIGHTNESS_DIFFERENCE = 64;

    private boolean operational = true;

    private FaceDetector() {
    }

    public boolean isOperational() {
        return operational;
    }

    public void release() {
        operational = false;
    }

    /** The face in frame at key 0, in the frame turned upright by its rotation; none: empty. */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        ByteBuffer data = frame.getGrayscaleImageData();
        int background = data.get(0) & 0xff;
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs((data.get(y * width + x) & 0xff) - background) > BRIGHTNESS_DIFFERENCE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return faces;
        }
        int w = right - left + 1;
        int h = bottom - top + 1;
        switch (metadata.getRotation()) {
            case Frame.ROTATION_90:
                faces.put(0, new Face(new PointF(height - top - h, left), h, w));
                break;
            case Frame.ROTATION_180:
                faces.put(0, new Face(new PointF(width - left - w, height - top - h), w, h));
                break;
            case Frame.ROTATION_270:
                faces.put(0, new Face(new PointF(top, width - left - w), h, w));
                break;
            default:
                faces.put(0, new Face(new PointF(left, top), w, h));
        }
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
