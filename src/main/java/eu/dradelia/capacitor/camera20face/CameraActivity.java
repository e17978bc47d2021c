/*
 * Runs one camera inside a fragment: onResume opens the camera facing defaultCamera, places the
 * preview in the rect from setRect and starts the recognition named by `recognition`, and onPause
 * releases both. Each preview frame passes through onFrame, which keeps it as lastFrame for
 * takePicture and hands it either to the motion detector (local or remote recognition) or to the
 * ZXing barcode reader. Detector results come back through the MotionDetectorCallback methods at
 * the end and are forwarded unchanged to the Camera20FaceListener, as are focus, picture and video
 * results. The public fields and setRect are read when the view is built and the camera opens, so
 * they must be set before the fragment resumes.
 */
package eu.dradelia.capacitor.camera20face;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Person;
import com.example.twentyface_sdk_library.exceptions.ImageReadException;
import com.getcapacitor.JSObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The camera fragment that Camera20Face adds to its container: it opens the camera, shows the
 * preview inside the rect from setRect and hands every preview frame to the recognition that
 * `recognition` selects. Results and pictures go to the Camera20FaceListener.
 */
public class CameraActivity extends Fragment implements MotionDetectorCallback {
    private static final String TAG = "CameraActivity";

    /**
     * Receives every result of this fragment; setEventListener must be called before the camera
     * opens or the user taps, since the calls below reach the listener directly.
     */
    public interface Camera20FaceListener {
        void onPictureTaken(String originalPicture);

        /**
         * May throw; takePicture catches anything it throws and reports it through
         * onPictureTakenError.
         */
        void onEnrollment(byte[] originalPicture, String uuid) throws Exception;

        void onPictureTakenError(String message);

        void onSnapshotTaken(String originalPicture);

        void onSnapshotTakenError(String message);

        void onCameraStarted();

        void onStartRecordVideo();

        void onStartRecordVideoError(String error);

        void onStopRecordVideo(String filePath);

        void onStopRecordVideoError(String error);

        void onFocusSet(int pointX, int pointY);

        void onFocusSetError(String message);

        void onBackButton();

        /**
         * Fed by onPersonDetected with its arguments in the same order; count is the detector's
         * personRecognitions.
         */
        void onCameraPerson(Person p, int w, int h, int rotation, int computedWidth, int computedHeight, int computedTop, int computedLeft, int count, JSObject log);

        void onCameraFace(ArrayList<Person> p, int w, int h, int rotation, int computedWidth, int computedHeight, int computedTop, int computedLeft, JSObject log);

        void onComparison(Boolean equal);

        /**
         * hashCode is the String hash of barcodeContent, and type is the ZXing format name, such
         * as QR_CODE.
         */
        void onBarcode(int hashCode, String barcodeContent, String barcodeType);

        void onModelsDownloadComplete();
    }

    /**
     * Only "front" picks a front camera; any other value means back. switchCamera flips it between
     * the two.
     */
    public String defaultCamera = "back";
    public boolean tapToTakePicture;
    public boolean dragEnabled;
    public boolean tapToFocus;
    public boolean disableExifHeaderStripping;
    public boolean storeToFile;
    public boolean toBack;
    /**
     * Chooses the frame path in startRecognition and onFrame: local and remote start a motion
     * detector, barcode uses the reader here, and any other value only keeps frames for pictures.
     */
    public String recognition = Camera20Face.RECOGNITION_NONE;
    public Configuration recognitionConfiguration;
    /**
     * Passed only to the local detector, together with imageToCompareWith.
     */
    public int numberOfSuccessiveRecognitions = 1;
    /**
     * Shrinks the preview view to one pixel, so the camera still has a surface while nothing
     * visible shows.
     */
    public boolean hiddenPreview;
    public String imageToCompareWith = "";

    private Camera20FaceListener eventListener;
    private Camera camera;
    private int cameraId;
    private CustomSurfaceView surfaceView;
    private IMotionDetector motionDetector;
    /**
     * Set by pauseRecognition in barcode mode; onFrame then skips decoding but still stores
     * frames.
     */
    private boolean barcodePaused;
    private final MultiFormatReader barcodeReader = new MultiFormatReader();
    /**
     * The latest preview frame; null until the first frame arrives and again after releaseCamera.
     */
    private byte[] lastFrame;
    /**
     * Preview size and format, read once in openCamera; every frame is interpreted with these
     * values.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameFormat;
    /**
     * The rect from setRect, used for the view's layout and, with every frame, as the container
     * rect given to the detector.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Non-null only from a successful startRecord until stopRecord.
     */
    private MediaRecorder mediaRecorder;
    private String recordFilePath;

    public void setEventListener(Camera20FaceListener listener) {
        eventListener = listener;
    }

    /**
     * Null before onResume and after onPause.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Needs an open camera, that is between onResume and onPause.
     */
    public void setCameraParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    /** The preview's place in the container, in pixels. */
    public void setRect(int x, int y, int width, int height) {
        // onCreateView reads these for the layout, so a later call changes only the rect given to
        // the detector, not the view.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        surfaceView = new CustomSurfaceView(getActivity());
        FrameLayout.LayoutParams params = hiddenPreview ? new FrameLayout.LayoutParams(1, 1) : new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(surfaceView, params);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift of a tap focuses; the point is just reported back, as autoFocus
                // takes no area.
                if (tapToFocus && event.getAction() == MotionEvent.ACTION_UP) {
                    focus((int) event.getX(), (int) event.getY());
                }
                // Returning true consumes every touch on the preview.
                return true;
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: each resume opens the camera and starts recognition afresh.
        openCamera();
    }

    @Override
    public void onPause() {
        // Stops the detector and frees the camera before the base pause runs; the next onResume
        // builds both anew.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // If no camera faces that way, cameraId stays 0 and the first camera opens. Example: with
        // only a back camera at id 0 and defaultCamera "front", the loop finds nothing and id 0 is
        // used.
        int facing = "front".equals(defaultCamera) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                cameraId = id;
                break;
            }
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        frameWidth = parameters.getPreviewSize().width;
        frameHeight = parameters.getPreviewSize().height;
        frameFormat = parameters.getPreviewFormat();
        // Uses cameraId, which the loop above has just set.
        camera.setDisplayOrientation(displayOrientation());
        surfaceView.setCamera(camera);
        // The callback is removed again in releaseCamera before the camera is released.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                onFrame(data);
            }
        });
        camera.startPreview();
        // Recognition starts after the preview, since the detectors are handed this open camera.
        startRecognition();
    }

    private void releaseCamera() {
        // onPause(true) drops the detector's worker; the detector is then discarded, and
        // startRecognition builds a new one on the next open.
        if (motionDetector != null) {
            motionDetector.onPause(true);
            motionDetector = null;
        }
        if (camera != null) {
            // Cleared first so no frame reaches onFrame once the camera is stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Without this, takePicture could convert a frame from the released camera; now it reports
        // that no frame exists yet.
        lastFrame = null;
    }

    private void startRecognition() {
        // If the local detector's constructor throws ImageReadException, the error is only logged,
        // motionDetector stays null and frames are only stored for pictures.
        if (Camera20Face.RECOGNITION_LOCAL.equals(recognition)) {
            try {
                motionDetector = new TwentyFaceMotionDetector(getActivity(), surfaceView, camera, cameraId, recognitionConfiguration, numberOfSuccessiveRecognitions, imageToCompareWith);
            } catch (ImageReadException e) {
                Log.e(TAG, "recognition not started: " + e.getMessage());
            }
        } else if (Camera20Face.RECOGNITION_REMOTE.equals(recognition)) {
            motionDetector = new MotionDetector(getActivity(), surfaceView, camera, cameraId, recognitionConfiguration);
        }
        // Barcode mode and no recognition leave the detector null, so onFrame takes its barcode or
        // store-only branch.
        if (motionDetector != null) {
            motionDetector.setMotionDetectorCallback(this);
            motionDetector.onResume(camera);
        }
    }

    private void onFrame(byte[] data) {
        // Stored first, in every mode, so takePicture works on the newest frame.
        lastFrame = data;
        if (motionDetector != null) {
            // A detector takes precedence over barcode reading; the rect goes with every frame, so
            // the detector sees the current setRect values.
            motionDetector.consume(data, frameWidth, frameHeight, frameFormat, x, y, width, height);
        } else if (Camera20Face.RECOGNITION_BARCODE.equals(recognition) && !barcodePaused) {
            readBarcode(data);
        }
    }

    private void readBarcode(byte[] data) {
        // Only the first frameWidth × frameHeight bytes are read, as luminance, which in an NV21
        // frame is the full Y plane. Example: a 640×480 frame gives 307200 luminance bytes out of
        // its 460800.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false);
        try {
            // decode throws NotFoundException, a ReaderException, when no code is found, so most
            // frames end in the catch below.
            Result result = barcodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Each frame showing a code reports it again; repeated results are not filtered.
            onBarcodeDetected(result.getText().hashCode(), result.getText(), result.getBarcodeFormat().name());
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Runs whether a code was found or not, so no reader state carries over to the next
            // frame.
            barcodeReader.reset();
        }
    }

    /** The clockwise rotation that turns a frame of this camera upright on the display. */
    private int frameRotation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Front cameras add the display rotation, back cameras subtract it. Example: a back camera
        // mounted at 90 on a display at ROTATION_90 gives (90 − 90 + 360) % 360 = 0; a front
        // camera at 270 on the same display gives (270 + 90) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** The preview of a front camera is mirrored, so its display turns the other way. */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = frameRotation();
        // Example: a front camera at 270 on a ROTATION_0 display has frame rotation 270 and
        // display orientation (360 − 270) % 360 = 90; a back camera uses the frame rotation as it
        // is.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation;
    }

    public void switchCamera() {
        // Releasing first stops the old detector and frees the camera; openCamera then opens the
        // other facing and starts a new detector.
        releaseCamera();
        defaultCamera = "front".equals(defaultCamera) ? "back" : "front";
        openCamera();
    }

    public boolean pauseRecognition() {
        // A detector that exists but is not running falls through to the barcode check, which
        // fails in local or remote mode, so false is returned.
        if (motionDetector != null && motionDetector.isRunning()) {
            // false keeps the worker, so resumeRecognition can continue with it.
            motionDetector.onPause(false);
            return true;
        }
        if (Camera20Face.RECOGNITION_BARCODE.equals(recognition)) {
            barcodePaused = true;
            return true;
        }
        return false;
    }

    public boolean resumeRecognition() {
        if (motionDetector != null) {
            // Resumes any existing detector, paused or not, with the current camera.
            motionDetector.onResume(camera);
            return true;
        }
        if (Camera20Face.RECOGNITION_BARCODE.equals(recognition)) {
            barcodePaused = false;
            return true;
        }
        return false;
    }

    private void focus(final int pointX, final int pointY) {
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera c) {
                    if (success) {
                        eventListener.onFocusSet(pointX, pointY);
                    } else {
                        eventListener.onFocusSetError("focus failed");
                    }
                }
            });
        } catch (RuntimeException e) {
            // autoFocus can throw a RuntimeException, for example before the preview starts; that
            // failure is reported like a failed focus.
            eventListener.onFocusSetError(e.getMessage());
        }
    }

    /**
     * Makes a JPEG of the latest preview frame, scaled to width and height where they are given.
     * With enroll it goes to onEnrollment, else to onPictureTaken as base64 or, with storeToFile,
     * as the path of a file.
     */
    public void takePicture(int width, int height, int quality, boolean enroll, String uuid) {
        // Read once into a local so a frame arriving meanwhile cannot change which frame is
        // converted.
        byte[] frame = lastFrame;
        if (frame == null) {
            eventListener.onPictureTakenError("No camera frame yet");
            return;
        }
        // The parameters width and height shadow the rect fields, so this.height > this.width
        // compares the preview rect. FrameToPicture returns null for frames that are not NV21.
        Bitmap picture = new FrameToPicture().getBitmap(getActivity(), frame, frameFormat, frameWidth, frameHeight, frameRotation(), false, this.height > this.width);
        if (picture == null) {
            eventListener.onPictureTakenError("Cannot read the camera frame");
            return;
        }
        // A side of zero or less is derived from the other to keep the aspect ratio. Example: an
        // 800×600 picture with width 400 and height 0 gives 400 × 600 / 800 = 300, so 400×300;
        // with both zero the picture keeps its size.
        if (width > 0 || height > 0) {
            int scaledWidth = width > 0 ? width : picture.getWidth() * height / picture.getHeight();
            int scaledHeight = height > 0 ? height : picture.getHeight() * width / picture.getWidth();
            picture = Bitmap.createScaledBitmap(picture, scaledWidth, scaledHeight, true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        try {
            if (enroll) {
                // Enrollment gets the raw JPEG bytes and the uuid; storeToFile and base64 apply
                // only to plain pictures.
                eventListener.onEnrollment(jpeg.toByteArray(), uuid);
            } else if (storeToFile) {
                // Each picture goes to a new uniquely named file in the app's cache directory; the
                // listener gets its absolute path.
                File file = File.createTempFile("picture", ".jpg", getActivity().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(jpeg.toByteArray());
                }
                eventListener.onPictureTaken(file.getAbsolutePath());
            } else {
                eventListener.onPictureTaken(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // An exception without a message is reported by its class's simple name instead.
            eventListener.onPictureTakenError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    public void startRecord(String filePath, String position, int width, int height, int quality, boolean withFlash, int maxDuration) {
        try {
            // Torch mode lights the scene for the whole recording; stopRecord turns it off again.
            if (withFlash) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
            // The camera must be unlocked before MediaRecorder can use it, and source, format,
            // encoder, size, duration and output must all be set before prepare and start.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Size is set only when both sides are given; otherwise the recorder keeps its
            // default.
            if (width > 0 && height > 0) {
                mediaRecorder.setVideoSize(width, height);
            }
            // maxDuration is in milliseconds; zero or less means no limit.
            if (maxDuration > 0) {
                mediaRecorder.setMaxDuration(maxDuration);
            }
            // The same clockwise rotation as pictures, stored as a hint in the file so players
            // show it upright.
            mediaRecorder.setOrientationHint(frameRotation());
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordFilePath = filePath;
            eventListener.onStartRecordVideo();
        } catch (Exception e) {
            // Cleared so a later stopRecord reports that no recording started.
            mediaRecorder = null;
            eventListener.onStartRecordVideoError(e.getMessage());
        }
    }

    public void stopRecord() {
        if (mediaRecorder == null) {
            eventListener.onStopRecordVideoError("Recording not started");
            return;
        }
        try {
            // stop and release come before lock, since the camera belongs to the recorder until it
            // is released.
            mediaRecorder.stop();
            mediaRecorder.release();
            camera.lock();
            Camera.Parameters parameters = camera.getParameters();
            // Only a torch left on is turned off; other flash modes stay.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
            eventListener.onStopRecordVideo(recordFilePath);
        } catch (Exception e) {
            eventListener.onStopRecordVideoError(e.getMessage());
        } finally {
            // Cleared even when stopping fails, so any later stop reports that no recording runs.
            mediaRecorder = null;
        }
    }

    /**
     * The callbacks below pass detector results to the listener unchanged.
     */
    @Override
    public void onComparison(Boolean equal) {
        eventListener.onComparison(equal);
    }

    @Override
    public void onFaceDetected(ArrayList<Person> detectedRects, int cameraCommittedWidth, int cameraCommittedHeight, int degrees, int containerWidth, int containerHeight, int containerTop, int containerLeft, JSObject log) {
        eventListener.onCameraFace(detectedRects, cameraCommittedWidth, cameraCommittedHeight, degrees, containerWidth, containerHeight, containerTop, containerLeft, log);
    }

    @Override
    public void onBarcodeDetected(int code, String barcode, String type) {
        eventListener.onBarcode(code, barcode, type);
    }

    @Override
    public void onPersonDetected(Person person, int cameraCommittedWidth, int cameraCommittedHeight, int degrees, int containerWidth, int containerHeight, int containerTop, int containerLeft, int personRecognitions, JSObject log) {
        eventListener.onCameraPerson(person, cameraCommittedWidth, cameraCommittedHeight, degrees, containerWidth, containerHeight, containerTop, containerLeft, personRecognitions, log);
    }

    @Override
    public void onTooDark() {
        // Too-dark frames are only logged; the listener hears nothing of them.
        Log.d(TAG, "too dark");
    }
}
