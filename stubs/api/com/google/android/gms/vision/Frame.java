// Stand-in for Google Play services vision's Frame (the real one needs the device's Play
// services): only the members MotionDetector and the stand-in FaceDetector use.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/** A camera image (its first width x height bytes are the brightness plane) and its rotation. */
public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private ByteBuffer data;
    private final Metadata metadata = new Metadata();

    private Frame() {
    }

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** One of the ROTATION_ constants: how far the image is turned clockwise to stand upright. */
        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
