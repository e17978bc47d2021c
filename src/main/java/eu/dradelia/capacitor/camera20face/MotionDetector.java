package eu.dradelia.capacitor.camera20face;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.WindowManager;

import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Person;
import com.example.twentyface_sdk_library.classes.Rectangle;
import com.getcapacitor.JSObject;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs face detection on the latest consumed camera frame in a background thread. Results are
 * posted through a Handler bound to the looper of the thread that constructs this object, so
 * callbacks run there.
 */
public class MotionDetector implements IMotionDetector {

    private CustomSurfaceView mSurface;

    // change this to alter the period between motion checks
    private long checkInterval = 500;

    // keeps track of the time of last check
    private long lastCheck = 0;

    // stores reference to the context
    private Context mContext;

    // id of the camera in use
    public int defaultCameraId;

    public Camera camera;

    // Internal handler for thread
    private Handler mHandler = new Handler();

    // listener notified of detections
    private MotionDetectorCallback motionDetectorCallback;

    // working thread
    private MotionDetectorThread worker;

    // face detector, next data to process, next width, height and format
    private AtomicReference<FaceDetector> detector = new AtomicReference<>();
    /**
     * Only the most recent frame is kept. Each consume call overwrites it, so frames arriving
     * faster than checkInterval are never processed.
     */
    private AtomicReference<byte[]> nextData = new AtomicReference<>();
    private AtomicInteger nextWidth = new AtomicInteger();
    private AtomicInteger nextHeight = new AtomicInteger();
    private AtomicInteger nextFormat = new AtomicInteger();
    private AtomicInteger nextContainerWidth = new AtomicInteger();
    private AtomicInteger nextContainerHeight = new AtomicInteger();
    private AtomicInteger nextContainerTop = new AtomicInteger();
    private AtomicInteger nextContainerLeft = new AtomicInteger();

    /**
     * degrees holds the computed angle (0, 90, 180 or 270); degreesType holds the matching Frame
     * rotation constant passed to the detector.
     */
    private AtomicInteger degrees = new AtomicInteger();
    private AtomicInteger degreesType = new AtomicInteger();

    public MotionDetector(Context context, CustomSurfaceView surfaceView, Camera camera, int defaultCameraId, Configuration config) {
        this.mContext = context;
        this.mSurface = surfaceView;
        this.defaultCameraId = defaultCameraId;
        this.camera = camera;

        // Only the most prominent face is reported, with no landmarks, classification or tracking,
        // in fast mode, to keep each check cheap.
        if(this.detector.get() == null)
        {
            this.detector.set(new FaceDetector.Builder(this.mContext.getApplicationContext())
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                    .setProminentFaceOnly(true)
                    .setTrackingEnabled(false)
                    .setMode(FaceDetector.FAST_MODE)
                    .build());
        }
        setRotation();
    }

    protected void onDestroy() {
        if(this.detector.get()!=null) {
            this.detector.get().release();
        }
    }

    @Override
    public void setMotionDetectorCallback(MotionDetectorCallback callback) {
        this.motionDetectorCallback = callback;
    }

    // stores the latest frame and container geometry for the worker thread
    @Override
    public void consume(byte[] data, int width, int height, int format, int containerLeft, int containerTop, int containerWidth, int containerHeight) {
        // The latest frame replaces any earlier frame that the worker has not yet picked up.
        nextData.set(data);
        nextWidth.set(width);
        nextHeight.set(height);
        nextFormat.set(format);
        nextContainerWidth.set(containerWidth);
        nextContainerHeight.set(containerHeight);
        nextContainerTop.set(containerTop);
        nextContainerLeft.set(containerLeft);
    }

    // set the interval of time between background motion checks
    @Override
    public void setCheckInterval(long milliseconds) {
        this.checkInterval = milliseconds;
    }

    @Override
    public boolean isRunning() {
        // This reports whether a worker exists, not whether it is detecting. It stays true after a
        // pause until onPause(true) drops the worker.
        return this.worker != null;
    }

    // this method ensures the thread is running or will be shortly
    @Override
    public void onResume(Camera camera) {
        Log.d("Motiondetector", "motion onResume");

        // onPause releases and clears the detector, so it must be rebuilt before detection
        // resumes.
        if(this.detector.get() == null) {
            this.detector.set(new FaceDetector.Builder(this.mContext.getApplicationContext())
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                    .setProminentFaceOnly(true)
                    .setTrackingEnabled(false)
                    .setMode(FaceDetector.FAST_MODE)
                    .build());
        }

        // Recomputed on every resume so that a display rotation changed while paused is applied.
        setRotation();
        if (this.worker == null) {
            this.worker = new MotionDetectorThread();
            this.worker.start();
        } else {
            // An existing worker is parked in its pause wait and is woken rather than replaced.
            this.worker.resumeDetection();
        }
    }

    // this method stops the worker and releases the face detector
    @Override
    public void onPause(boolean dropWorker) {
        if (this.worker != null) {
            this.worker.stopDetection();
        }

        // Under the lock that the worker holds while detecting, so a detection still running
        // after the timed join ends before the detector is released.
        synchronized (this.detector) {
            if(this.detector.get()!=null) {
                this.detector.get().release();
                // cleared so that onResume builds a new detector
                this.detector.set(null);
            }
        }

        // Dropping the worker makes the next onResume start a new thread instead of resuming this
        // one, so the dropped worker is interrupted to end it.
        if (dropWorker) {
            if (this.worker != null) {
                this.worker.interrupt();
            }
            this.worker = null;
        }
    }

    private void setRotation() {
        // Maps the display rotation index (0 to 3) to degrees.
        int rotation = ((WindowManager) this.mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int displayDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                displayDegrees = 0;
                break;
            case Surface.ROTATION_90:
                displayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayDegrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);

        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: orientation 270 with the display at 90 gives (270 + 90) % 360
            // = 0.
            result = (info.orientation + displayDegrees) % 360;
        } else {  // back-facing
            // Adding 360 keeps the operand non-negative, because Java's % keeps the dividend's
            // sign. For example, orientation 0 with the display at 270 gives (0 - 270 + 360) % 360
            // = 90.
            result = (info.orientation - displayDegrees + 360) % 360;
        }

        this.degrees.set(result);

        // Any value other than 90, 180 or 270 is treated as no rotation.
        if(90 == result)
            this.degreesType.set(Frame.ROTATION_90);
        else if(180 == result)
            this.degreesType.set(Frame.ROTATION_180);
        else if(270 == result)
            this.degreesType.set(Frame.ROTATION_270);
        else
            this.degreesType.set(Frame.ROTATION_0);
    }

    // thread that actually does the work
    class MotionDetectorThread extends Thread {

        private AtomicBoolean isRunning = new AtomicBoolean(true);

        public MotionDetectorThread() {
        }

        private Object mPauseLock = new Object();

        // stops the detection, ideally right away
        public void stopDetection() {
            Log.d("Motiondetector", "stop motion detect thread");
            synchronized (mPauseLock) {
                try {
                    this.isRunning.set(false);
                    // run returns only on an interrupt from onPause(true), which comes after this,
                    // so this join ends only when its 300 ms timeout expires. It bounds how long
                    // the caller blocks.
                    this.join(300);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // resumes the detection
        public void resumeDetection() {
            Log.d("Motiondetector", "resume motion detect thread");
            synchronized (mPauseLock) {
                this.isRunning.set(true);
                // Wakes the worker from mPauseLock.wait() in run.
                this.mPauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            Log.d("Motiondetector", "start motion detect thread");

            // this is the main loop. this sets off to perform a motion check every {checkInterval} milliseconds, assuming it's not already busy performing a check.
            while (true) {
                // waits here while detection is paused
                synchronized (mPauseLock) {
                    // Looping, not a single wait, so the worker resumes only once isRunning is
                    // actually true, even after a spurious wakeup. wait releases mPauseLock so
                    // that resumeDetection can acquire it. An interrupt from onPause(true) ends the
                    // worker.
                    while (!isRunning.get()) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }

                long now = System.currentTimeMillis();
                // Rate limit: at most one detection per checkInterval (500 ms by default).
                // lastCheck is set before detecting, so detection time counts toward the interval.
                if (now - lastCheck > checkInterval) {
                    lastCheck = now;
                    if (nextData.get() != null) {
                        try {
                            Frame frame = new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(nextData.get()), nextWidth.get(), nextHeight.get(), nextFormat.get())
                                    .setRotation(degreesType.get())
                                    .build();
                            FaceDetector d = detector.get();

                            // Detection is skipped while no detector is set or the detector
                            // reports it is not operational.
                            if (d != null && d.isOperational() && frame != null) {
                                SparseArray<Face> faces;
                                // onPause releases the detector under this lock and clears it.
                                synchronized (detector) {
                                    faces = detector.get() == d ? d.detect(frame) : null;
                                }
                                Face thisFace;

                                if (faces != null) {
                                    for (int i = 0; i < faces.size(); i++) {
                                        thisFace = faces.valueAt(i);

                                        if (thisFace == null)
                                            continue;

                                        if (motionDetectorCallback != null) {
                                            // Delivered on the handler's thread. init captures the
                                            // current face, because the loop variable changes.
                                            mHandler.post(new Runnable() {
                                                Face face;

                                                public Runnable init(Face face) {
                                                    this.face = face;
                                                    return this;
                                                }

                                                @Override
                                                public void run() {
                                                    Rectangle r = new Rectangle((int)this.face.getPosition().x, (int)this.face.getPosition().y, (int)this.face.getWidth(), (int)this.face.getHeight());
                                                    Person p = new Person("", 100, 0.0F, r, 1, null);
                                                    ArrayList<Person> persons = new ArrayList<Person>();
                                                    persons.add(p);
                                                    JSObject personProperties = new JSObject();
                                                    // Frame size, rotation and container geometry are
                                                    // passed so the receiver can map the face box onto
                                                    // its view.
                                                    motionDetectorCallback.onFaceDetected(persons, nextWidth.get(), nextHeight.get(), degrees.get(), nextContainerWidth.get(), nextContainerHeight.get(), nextContainerTop.get(), nextContainerLeft.get(), personProperties);
                                                }
                                            }.init(thisFace));
                                        }
                                        // Stops after the first non-null face, so each check
                                        // produces at most one callback.
                                        break;
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            Log.d("Motiondetector", "exception in motion: " + e.getMessage());
                        }
                    } else {
                        Log.d("Motiondetector", "motion null");
                    }
                }
                try {
                    // A short sleep keeps the polling loop from spinning between checks.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // interrupted by onPause(true)
                    return;
                }
            }
        }
    }
}
