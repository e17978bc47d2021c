/*
 * Runs face comparison or face recognition on camera preview frames in a background worker thread
 * and reports results through a MotionDetectorCallback. consume only stores the newest frame and
 * its container geometry in atomic fields, overwriting the previous frame. At most once per
 * checkInterval, the worker converts that frame with FrameToPicture, using the rotation from
 * setRotation and the tablet flag. It then either compares the frame with a reference bitmap given
 * at construction or recognizes persons in it. Results are posted through a Handler, so callbacks
 * run on the looper of the thread that built the detector. onResume starts or unpauses the worker,
 * and onPause pauses it and can discard it.
 */
package eu.dradelia.capacitor.camera20face;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Person;
import com.example.twentyface_sdk_library.exceptions.ImageReadException;
import com.example.twentyface_sdk_library.twentyfacelib;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TwentyFaceMotionDetector implements IMotionDetector {
    /**
     * The worker reads this field each time it has a result; while it is null, results are
     * computed but no callback is posted.
     */
    @Override
    public void setMotionDetectorCallback (MotionDetectorCallback mdc) {
        motionDetectorCallback = mdc;
    }

    private Context mContext;
    public Camera camera;
    public int defaultCameraId;
    private Configuration recognitionConfiguration;
    private CustomSurfaceView mSurface;
    /**
     * Minimum gap in milliseconds between processed frames. The worker's short sleeps are shorter
     * than this, so most loop iterations skip processing.
     */
    private long checkInterval = 200;
    /**
     * Time in milliseconds of the last processed frame; starting at 0 makes the first loop
     * iteration process a frame if one is present.
     */
    private long lastCheck = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that runs the constructor, which
     * is where every callback runnable executes.
     */
    private Handler mHandler = new Handler();
    private AtomicReference<twentyfacelib> twentyface = new AtomicReference<>();
    private AtomicReference<Bitmap> bitmapCompare = new AtomicReference<>();
    private MotionDetectorCallback motionDetectorCallback;
    private TwentyFaceMotionDetectorThread worker;
    /**
     * Holds only the latest frame; frames that arrive between two checks are overwritten and never
     * processed.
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
     * Combined display and camera rotation in degrees (0, 90, 180 or 270) from setRotation; it is
     * passed to the frame conversion and to each callback.
     */
    private AtomicInteger degrees = new AtomicInteger();
    /**
     * Quarter-turn index of degrees: 1 for 90, 2 for 180, 3 for 270, 0 otherwise.
     */
    private AtomicInteger degreesType = new AtomicInteger();
    private AtomicBoolean comparison = new AtomicBoolean();
    private AtomicBoolean isTablet = new AtomicBoolean();
    /**
     * Number of successive recognitions of the same person after which the worker's counter starts
     * again at 1; the value 1 also enables the 1500 ms pause.
     */
    private int numberOfSuccessiveRecognitions = 1;

    /**
     * Throws ImageReadException when base64Image is non-empty but does not decode to a bitmap; a
     * null or empty image selects recognition mode.
     */
    public TwentyFaceMotionDetector(Context c, CustomSurfaceView surface, Camera camera, int defaultCameraId, Configuration _recognitionConfiguration, int _numberOfSuccessiveRecognitions, String base64Image) throws ImageReadException {
        mContext = c;
        mSurface = surface;
        this.camera = camera;
        this.defaultCameraId = defaultCameraId;
        recognitionConfiguration = _recognitionConfiguration;
        // Estimates the physical screen diagonal in inches from pixels and dpi. For example,
        // 1080x1920 at 440 dpi gives 2.45 by 4.36 inches, a diagonal of about 5.0, so isTablet is
        // false.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // width in inches
        float width = metrics.widthPixels / metrics.xdpi;
        // height in inches
        float height = metrics.heightPixels / metrics.ydpi;
        // diagonal in inches
        double diagonal = Math.sqrt(width * width + height * height);
        // The tablet flag is only used as an argument to FrameToPicture.getBitmap.
        isTablet.set(diagonal >= 6.5);
        // A null configuration is replaced by a default Configuration, so the worker can always
        // dereference it.
        if (recognitionConfiguration == null) {
            Log.d("Motiondetector", "set default config");
            recognitionConfiguration = new Configuration();
        }
        // Clamps the stream minimum face size to at least 50; 30 becomes 50 and 80 stays. This
        // changes the caller's Configuration object, since the same reference is kept.
        if (recognitionConfiguration.stream_min_face_size < 50) {
            recognitionConfiguration.stream_min_face_size = 50;
        }
        numberOfSuccessiveRecognitions = _numberOfSuccessiveRecognitions;
        comparison.set(false);
        // A valid image switches the worker into comparison mode, where every processed frame is
        // compared with this bitmap instead of being recognized.
        if (base64Image != null && base64Image.length() > 0) {
            if (Base64Image.getBitmap(base64Image) == null) {
                throw new ImageReadException("Image is not a valid bitmap");
            } else {
                bitmapCompare.set(Base64Image.getBitmap(base64Image));
                comparison.set(true);
            }
        }
        // A failure while creating the library is only logged and leaves the reference null. The
        // worker then skips every frame until onResume manages to create the library.
        try {
            if (twentyface.get() == null) {
                Log.d("Motiondetector", "twentyfacelib.init");
                twentyface.set(new twentyfacelib());
            }
        } catch (Exception e) {
            Log.e("Motiondetector", "error in native code: " + e.getMessage());
        }
        // Must run after defaultCameraId is assigned, because setRotation reads the camera info
        // for that id.
        setRotation();
    }

    protected void onDestroy() {
        twentyface.get();
    }

    @Override
    public void consume(byte[] data, int width, int height, int format, int left, int top, int containerWidth, int containerHeight) {
        nextData.set(data);
        nextWidth.set(width);
        nextHeight.set(height);
        nextFormat.set(format);
        nextContainerWidth.set(containerWidth);
        nextContainerHeight.set(containerHeight);
        nextContainerTop.set(top);
        nextContainerLeft.set(left);
    }

    @Override
    public void setCheckInterval(long delay) {
        checkInterval = delay;
    }

    @Override
    public boolean isRunning() {
        return worker != null;
    }

    @Override
    public void onResume(Camera camera) {
        Log.d("Motiondetector", "motion onResume");
        try {
            if (twentyface.get() == null) {
                twentyface.set(new twentyfacelib());
            }
        } catch (Exception e) {
            Log.e("Motiondetector", "error in native code: " + e.getMessage());
        }
        setRotation();
        if (worker == null) {
            worker = new TwentyFaceMotionDetectorThread();
            worker.start();
        } else {
            worker.resumeDetection();
        }
    }

    @Override
    public void onPause(boolean dropWorker) {
        if (worker != null) {
            worker.stopDetection();
        }
        // Dropping the reference makes isRunning report false and makes the next onResume start a
        // fresh thread. The dropped worker is interrupted to end it.
        if (dropWorker) {
            if (worker != null) {
                worker.interrupt();
            }
            worker = null;
        }
    }

    /**
     * Combines the display rotation with the camera's sensor orientation. For a front camera at
     * 270 with the display at 90, (270 + 90) % 360 = 0. For a back camera at 90 with the display
     * at 270, (90 - 270 + 360) % 360 = 180; adding 360 keeps the value non-negative before the
     * modulo.
     */
    private void setRotation() {
        int rotation = ((WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // This local shadows the atomic field of the same name, which is written through
        // this.degrees below. An unmatched rotation value leaves 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        this.degrees.set(result);
        if (90==result) {
            this.degreesType.set(1);
        } else if (180==result) {
            this.degreesType.set(2);
        } else if (270==result) {
            this.degreesType.set(3);
        } else {
            this.degreesType.set(0);
        }
    }

    /**
     * Loops until interrupted: it waits while paused, processes the newest frame when
     * checkInterval has elapsed, then sleeps. Its counters are touched only by this thread, though
     * posted runnables receive copies of them.
     */
    class TwentyFaceMotionDetectorThread extends Thread {
        /**
         * Starts true, so a newly started worker processes frames without a resumeDetection call.
         */
        private AtomicBoolean isRunning = new AtomicBoolean(true);
        private Object mPauseLock = new Object();
        /**
         * Uuid of the person from the previous recognition, used to tell whether the same person
         * is being recognized again.
         */
        private String lastUuid = "";
        /**
         * Count of successive recognitions of the same person; it is reset to 0 by any
         * unrecognized person seen before a recognized one, and after the target count is reached.
         */
        private int personRecognitions = 0;
        private boolean waitLonger = false;
        private FrameToPicture frameToPicture = new FrameToPicture();

        /**
         * The worker checks the flag only at the top of its loop, so a frame in progress still
         * finishes and may still post a callback. join(200) returns early only if the thread ends,
         * which it does only on interrupt; an interrupt of the caller is printed and ignored.
         */
        public void stopDetection() {
            Log.d("Motiondetector", "stop motion detect thread");
            synchronized (mPauseLock) {
                try {
                    isRunning.set(false);
                    this.join(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * notifyAll wakes the worker blocked in mPauseLock.wait; holding the lock makes the flag
         * change and the wakeup atomic with the worker's check.
         */
        public void resumeDetection() {
            Log.d("Motiondetector", "resume motion detect thread");
            synchronized (mPauseLock) {
                isRunning.set(true);
                mPauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            Log.d("Motiondetector", "start motion detect thread");
            Log.d("Motiondetector", recognitionConfiguration.toString());
            while (true) {
                synchronized (mPauseLock) {
                    // The loop guards against spurious wakeups. Only resumeDetection unpauses the
                    // worker; an interrupt from onPause(true) ends it.
                    while (!isRunning.get()) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                long now = System.currentTimeMillis();
                // true after a comparison or a recognized person: wait longer before the next frame
                boolean sleep = false;
                // With the default 200 ms interval and 75 ms sleeps, and processing time ignored,
                // checks happen at about 0, 75, 150 and 225 ms, so roughly every third iteration
                // processes a frame.
                if (now - lastCheck > checkInterval) {
                    lastCheck = now;
                    if (nextData.get() != null) {
                        try {
                            long timeConversion = System.nanoTime();
                            // The last argument is true when the container is taller than it is
                            // wide, that is, in portrait.
                            Bitmap bitmap = frameToPicture.getBitmap(mContext, nextData.get(), nextFormat.get(), nextWidth.get(), nextHeight.get(), degrees.get(), isTablet.get(), (nextContainerWidth.get() < nextContainerHeight.get()));
                            // Measured in nanoseconds; the callbacks divide this by 1,000,000 to
                            // report milliseconds.
                            timeConversion = System.nanoTime() - timeConversion;
                            if (bitmap != null) {
                                twentyfacelib face20 = twentyface.get();
                                if (face20 != null) {
                                    if (comparison.get()) {
                                        // The frame bitmap is recycled right after this call, so
                                        // the posted runnable carries only the boolean result.
                                        boolean equal = face20.compare(bitmapCompare.get(), bitmap,recognitionConfiguration, true);
                                        bitmap.recycle();
                                        if (motionDetectorCallback != null) {
                                            // The anonymous runnable copies the result through
                                            // init, which returns the runnable itself, so the
                                            // value is fixed when it is posted.
                                            mHandler.post(new Runnable() {
                                                Boolean equal;
                                                public Runnable init(boolean _equal) {
                                                    equal = _equal;
                                                    return this;
                                                }
                                                @Override
                                                public void run() {
                                                    motionDetectorCallback.onComparison(equal);
                                                }
                                            }.init(equal));
                                        }
                                        sleep = true;
                                    } else {
                                        long timeRecognize = System.nanoTime();
                                        ArrayList<Person> personList = face20.recognize(bitmap, recognitionConfiguration, true, true);
                                        timeRecognize = System.nanoTime() - timeRecognize;
                                        bitmap.recycle();
                                        boolean waitNewRecognition = false;
                                        // Stops at the first recognized person. Each unrecognized
                                        // person listed before it resets the counter to 0, so a
                                        // list of an unknown person followed by the repeated
                                        // person A yields a count of 1 for A, not an increment.
                                        for (Person person: personList) {
                                            if (person.get_status() == Person.Status.recognized) {
                                                // The same uuid as last time increments the count;
                                                // otherwise it starts at 1. With a target of 3,
                                                // person A seen three times gives 1, 2, 3, the
                                                // counter then resets to 0, and the next A gives 1
                                                // again.
                                                if (lastUuid.equals(person.get_uuid())) {
                                                    if (personRecognitions > 0) {
                                                        personRecognitions ++;
                                                    } else {
                                                        personRecognitions = 1;
                                                    }
                                                } else {
                                                    personRecognitions = 1;
                                                }
                                                sleep = true;
                                                if (motionDetectorCallback != null) {
                                                    // The count and timings are copied at posting time
                                                    // because the worker keeps changing them. The frame
                                                    // and container sizes, however, are read from the
                                                    // atomics when the runnable runs, so they reflect
                                                    // the newest consume call.
                                                    mHandler.post(new Runnable() {
                                                        Person person;
                                                        int personRecognitions = 0;
                                                        long now;
                                                        long duration;
                                                        long durationConversion;
                                                        long durationRecognize;
                                                        public Runnable init(Person _person, int _personRecognitions, long _now, long _duration, long _durationConversion, long _durationRecognize) {
                                                            person = _person;
                                                            personRecognitions = _personRecognitions;
                                                            now = _now;
                                                            duration = _duration;
                                                            durationConversion = _durationConversion;
                                                            durationRecognize = _durationRecognize;
                                                            return this;
                                                        }
                                                        @Override
                                                        public void run() {
                                                            JSObject resultDictionary = new JSObject();
                                                            JSObject totalDictionary = new JSObject();
                                                            JSObject conversionDictionary = new JSObject();
                                                            JSObject recognizeDictionary = new JSObject();
                                                            totalDictionary.put("message", "Recognition frame total");
                                                            // datetime is the wall-clock millisecond at which
                                                            // this loop iteration started. The total duration is
                                                            // measured from then until the runnable was created,
                                                            // and it is already in milliseconds.
                                                            totalDictionary.put("datetime", now);
                                                            totalDictionary.put("duration", duration);
                                                            conversionDictionary.put("message", "Recognition frame conversion");
                                                            conversionDictionary.put("datetime", now);
                                                            // Integer division truncates; for example,
                                                            // 12,345,678 ns is reported as 12 ms.
                                                            conversionDictionary.put("duration", durationConversion / 1000000);
                                                            recognizeDictionary.put("message", "Recognition frame 20face recognize");
                                                            recognizeDictionary.put("datetime", now);
                                                            recognizeDictionary.put("duration", durationRecognize / 1000000);
                                                            resultDictionary.put("total", totalDictionary);
                                                            resultDictionary.put("conversion", conversionDictionary);
                                                            resultDictionary.put("recognize", recognizeDictionary);
                                                            motionDetectorCallback.onPersonDetected(person, nextWidth.get(), nextHeight.get(), degrees.get(), nextContainerWidth.get(), nextContainerHeight.get(), nextContainerTop.get(), nextContainerLeft.get(), personRecognitions, resultDictionary);
                                                        }
                                                    }.init(person, personRecognitions, now, System.currentTimeMillis() - now, timeConversion, timeRecognize));
                                                    // Resets the counter after the target is reached,
                                                    // but only when the target is above 1, so the next
                                                    // recognition of the same person counts as 1 again.
                                                    if (lastUuid.equals(person.get_uuid()) && numberOfSuccessiveRecognitions > 1) {
                                                        if (personRecognitions == numberOfSuccessiveRecognitions) {
                                                            personRecognitions = 0;
                                                        }
                                                    }
                                                }
                                                // Only the first recognized person in the list is
                                                // reported and remembered; the rest of the list is
                                                // skipped.
                                                lastUuid = person.get_uuid();
                                                waitNewRecognition = true;
                                                break;
                                            } else {
                                                personRecognitions = 0;
                                            }
                                        }
                                        // Faces were found but none was recognized, so the whole
                                        // list is reported through onFaceDetected. An empty list
                                        // posts nothing.
                                        if (personList.size() > 0 && !waitNewRecognition) {
                                            if (motionDetectorCallback != null) {
                                                mHandler.post(new Runnable() {
                                                    ArrayList<Person> persons;
                                                    long now;
                                                    long duration;
                                                    long durationConversion;
                                                    long durationRecognize;
                                                    public Runnable init(ArrayList<Person> _persons, long _now, long _duration, long _durationConversion, long _durationRecognize) {
                                                        persons = _persons;
                                                        now = _now;
                                                        duration = _duration;
                                                        durationConversion = _durationConversion;
                                                        durationRecognize = _durationRecognize;
                                                        return this;
                                                    }
                                                    @Override
                                                    public void run() {
                                                        JSObject resultDictionary = new JSObject();
                                                        JSObject totalDictionary = new JSObject();
                                                        JSObject conversionDictionary = new JSObject();
                                                        JSObject recognizeDictionary = new JSObject();
                                                        totalDictionary.put("message", "Recognition frame total");
                                                        totalDictionary.put("datetime", now);
                                                        totalDictionary.put("duration", duration);
                                                        conversionDictionary.put("message", "Recognition frame conversion");
                                                        conversionDictionary.put("datetime", now);
                                                        conversionDictionary.put("duration", durationConversion / 1000000);
                                                        recognizeDictionary.put("message", "Recognition frame 20face recognize");
                                                        recognizeDictionary.put("datetime", now);
                                                        recognizeDictionary.put("duration", durationRecognize / 1000000);
                                                        resultDictionary.put("total", totalDictionary);
                                                        resultDictionary.put("conversion", conversionDictionary);
                                                        resultDictionary.put("recognize", recognizeDictionary);
                                                        motionDetectorCallback.onFaceDetected(persons, nextWidth.get(), nextHeight.get(), degrees.get(), nextContainerWidth.get(), nextContainerHeight.get(), nextContainerTop.get(), nextContainerLeft.get(), resultDictionary);
                                                    }
                                                }.init(personList, now, System.currentTimeMillis() - now, timeConversion, timeRecognize));
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception error) {
                            Log.d("Motiondetector", "exception in motion: " + error.getMessage());
                        }
                    } else {
                        Log.d("Motiondetector", "motion null");
                    }
                }
                try {
                    // Pauses 1500 ms when the target is 1 and this is the first recognition in a
                    // row. With a target of 1 the counter never resets, so repeated recognitions
                    // of the same person reach 2 or more and get 200 ms. Comparison mode also gets
                    // 200 ms unless the counter happens to be 1. Without a result it pauses 75 ms.
                    sleep(sleep ? (numberOfSuccessiveRecognitions == 1 && personRecognitions == 1 ? 1500 : 200) : 75);
                } catch (InterruptedException e) {
                    // interrupted by onPause(true)
                    return;
                }
            }
        }
    }
}
