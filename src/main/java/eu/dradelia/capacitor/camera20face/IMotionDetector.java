package eu.dradelia.capacitor.camera20face;

import android.hardware.Camera;

/**
 * A detector that CameraActivity feeds with preview frames. consume only stores the latest frame;
 * the detector's own thread works on it between onResume and onPause.
 */
public interface IMotionDetector {
    void setMotionDetectorCallback(MotionDetectorCallback callback);

    void consume(byte[] data, int width, int height, int format, int containerLeft, int containerTop, int containerWidth, int containerHeight);

    void setCheckInterval(long milliseconds);

    boolean isRunning();

    void onResume(Camera camera);

    /**
     * Pauses detection; with dropWorker the worker is dropped too, so the next onResume starts a new
     * one.
     */
    void onPause(boolean dropWorker);
}
