/*
 * Tests Camera20Face's camera methods through the inherited host, which sends each call across the
 * bridge and hands back the call's result line, carrying either "resolve" or "reject". The plugin
 * only gets a frame when Device.show pushes a picture, scaled to the preview size, into the open
 * camera's preview callback. For that reason every capture, barcode or recognition check shows a
 * picture first. The tests cover the start and stop pairing, capture as base64 JPEG or as a file,
 * camera flip, flash modes, video recording, barcode events with pause and resume, and recognition
 * threads ending. The last test calls FrameToPicture directly.
 */
package eu.dradelia.capacitor.camera20face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Base64;

import com.getcapacitor.JSObject;

import eu.dradelia.dradelia.inklokken.Device;
import eu.dradelia.dradelia.inklokken.HostedTest;
import eu.dradelia.dradelia.inklokken.Pictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends HostedTest {

    /**
     * Host.call returns null when no result arrives within its 2 s wait, so the chained getString
     * calls in the tests then throw instead of failing on an assertion.
     */
    private JSObject call(String method, JSObject options) throws InterruptedException {
        return host.call("Camera20Face", method, options);
    }

    /**
     * Turns a capture's base64 "value" back into a Bitmap so its size and pixels can be checked;
     * BitmapFactory gives null for bytes that are not an image.
     */
    private static Bitmap jpeg(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void startsOnceAndStopsOnce() throws Exception {
        assertEquals("Camera is not running", call("capture", new JSObject()).getString("reject"));
        assertTrue(call("start", new JSObject()).has("resolve"));
        // Starting adds a view with id 20 to the main activity; Host.camera looks up the fragment
        // with that same id.
        assertNotNull(host.main.get().findViewById(20));
        assertTrue(host.camera() != null);
        // A second start rejects instead of opening another camera.
        assertEquals("camera already started", call("start", new JSObject()).getString("reject"));
        Device.show(host.camera(), Pictures.blank(640, 480));
        // The blank picture is scaled to the preview size by Device.show, so a capture without
        // options keeps that width of 640.
        assertEquals(640, jpeg(call("capture", new JSObject()).getJSObject("resolve").getString("value")).getWidth());
        assertTrue(call("stop", new JSObject()).has("resolve"));
        // Stop removes both the view and the fragment, so host.camera() turns null again.
        assertEquals(null, host.main.get().findViewById(20));
        assertEquals(null, host.main.get().getFragmentManager().findFragmentById(20));
        assertEquals("camera already stopped", call("stop", new JSObject()).getString("reject"));
    }

    @Test
    public void startRejectsWhenThePermissionIsDenied() throws Exception {
        // With grant false, Host denies the next permission prompts; plain start and barcode
        // recognition both reject with the same message.
        host.grant = false;
        assertEquals("permission failed", call("start", new JSObject()).getString("reject"));
        assertEquals("permission failed", call("startRecognition", new JSObject().put("mode", "barcode")).getString("reject"));
    }

    @Test
    public void captureMakesAJpegOfTheLatestFrame() throws Exception {
        call("start", new JSObject());
        // Started, but no frame has been shown, so there is nothing to capture yet.
        assertEquals("No camera frame yet", call("capture", new JSObject()).getString("reject"));
        // A 320-pixel dark block at the top-left of a 640 x 480 picture: (100, 100) lies inside it
        // and (500, 400) outside.
        Device.show(host.camera(), Pictures.square(640, 480, 0, 0, 320));

        Bitmap picture = jpeg(call("capture", new JSObject()).getJSObject("resolve").getString("value"));
        assertEquals(640, picture.getWidth());
        assertTrue(Color.red(picture.getPixel(100, 100)) < 80);
        assertTrue(Color.red(picture.getPixel(500, 400)) > 180);

        // A "width" option scales the capture and keeps the aspect ratio: 640 x 480 at width 320
        // gives 320 x 240.
        Bitmap small = jpeg(call("capture", new JSObject().put("width", 320)).getJSObject("resolve").getString("value"));
        assertEquals(320, small.getWidth());
        assertEquals(240, small.getHeight());
    }

    @Test
    public void captureStoresToFileWhenAsked() throws Exception {
        // With storeToFile set at start, capture resolves with a file path instead of base64 data.
        call("start", new JSObject().put("storeToFile", true));
        Device.show(host.camera(), Pictures.blank(640, 480));
        String path = call("capture", new JSObject()).getJSObject("resolve").getString("value");
        assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void flipSwitchesToTheOtherCamera() throws Exception {
        call("start", new JSObject());
        // ShadowCamera records the last opened id: start opens camera 0 and flip reopens with
        // camera 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(call("flip", new JSObject()).has("resolve"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashModes() throws Exception {
        call("start", new JSObject());
        // The supported modes come back as a JSON array in this order.
        assertEquals("[\"auto\",\"on\",\"off\"]", call("getSupportedFlashModes", new JSObject()).getJSObject("resolve").getJSONArray("result").toString());
        assertTrue(call("setFlashMode", new JSObject().put("flashMode", "on")).has("resolve"));
        // setFlashMode writes the mode into the camera's parameters.
        assertEquals("on", host.camera().getParameters().getFlashMode());
        assertEquals("Flash mode not recognised: torch", call("setFlashMode", new JSObject().put("flashMode", "torch")).getString("reject"));
        assertEquals("flashMode required parameter is missing", call("setFlashMode", new JSObject()).getString("reject"));

        // a camera without a flash lists no flash modes
        Camera.Parameters noFlash = host.camera().getParameters();
        // Dropping the supported-values key leaves the camera listing no flash modes. Even "on",
        // accepted above, is then rejected, so the mode is checked against the camera's current
        // list on each call.
        noFlash.remove("flash-mode-values");
        host.camera().setParameters(noFlash);
        assertEquals("Flash mode not recognised: on", call("setFlashMode", new JSObject().put("flashMode", "on")).getString("reject"));
    }

    /** Waits up to 2 s for each thread of type to end, then tells whether none is left. */
    private static boolean threadsEnd(Class<?> type) throws InterruptedException {
        // Joins each thread of the type for up to 2 s; the total wait grows with the number of
        // matching threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                thread.join(2000);
            }
        }
        // Scans the live threads again, so a matching thread started after the first scan also
        // makes this false.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(type::isInstance);
    }

    @Test
    public void flipAndStopEndTheRecognitionThreads() throws Exception {
        // Remote recognition, with local false, runs MotionDetector threads; flip and stop must
        // end them all.
        call("startRecognition", new JSObject().put("mode", "facial").put("local", false));
        call("flip", new JSObject());
        call("stop", new JSObject());
        assertTrue(threadsEnd(MotionDetector.MotionDetectorThread.class));

        // Local recognition needs the face models installed; the second round checks
        // TwentyFaceMotionDetector threads the same way.
        installModels();
        assertTrue(call("startRecognition", new JSObject().put("mode", "facial").put("local", true)).has("resolve"));
        call("flip", new JSObject());
        call("stop", new JSObject());
        assertTrue(threadsEnd(TwentyFaceMotionDetector.TwentyFaceMotionDetectorThread.class));
    }

    @Test
    public void recordsVideo() throws Exception {
        call("start", new JSObject());
        // Stopping a recording that was never started rejects.
        assertEquals("Recording not started", call("stopRecordVideo", new JSObject()).getString("reject"));
        assertTrue(call("startRecordVideo", new JSObject().put("width", 640).put("height", 480)).has("resolve"));
        String path = call("stopRecordVideo", new JSObject()).getJSObject("resolve").getString("videoFilePath");
        // The recording always lands at videoTmp.mp4 in the cache directory.
        assertEquals(new File(host.main.get().getCacheDir(), "videoTmp.mp4").getPath(), path);
    }

    @Test
    public void readsBarcodesUntilPaused() throws Exception {
        call("start", new JSObject());
        // With only the camera started and no recognition, there is nothing to pause.
        assertEquals("cannot pause recognition", call("pauseRecognition", new JSObject()).getString("reject"));
        call("stop", new JSObject());

        call("startRecognition", new JSObject().put("mode", "barcode"));
        Bitmap code = Pictures.qr("HELLO-42", 640, 480);
        Device.show(host.camera(), code);
        // The event list is read right after show, with no settle, so this relies on the barcode
        // event being recorded before show returns.
        JSObject event = host.events("onBarcode").get(0);
        assertEquals("HELLO-42", event.getString("data"));
        assertEquals("QR_CODE", event.getString("format"));
        // The event's hash is the decoded text's String.hashCode.
        assertEquals("HELLO-42".hashCode(), event.getInt("hash"));

        assertTrue(call("pauseRecognition", new JSObject()).has("resolve"));
        Device.show(host.camera(), code);
        // While paused, the same code adds no event, so the count stays at 1.
        assertEquals(1, host.events("onBarcode").size());
        assertTrue(call("resumeRecognition", new JSObject()).has("resolve"));
        Device.show(host.camera(), code);
        // After resume, the same code shown again adds a second event; repeated reads are not
        // merged.
        assertEquals(2, host.events("onBarcode").size());
    }

    @Test
    public void framesTurnUprightAndShrinkToAtMost800() {
        // A 1280 x 720 frame with a 200-pixel dark block at its top-left.
        Bitmap frame = Pictures.square(1280, 720, 0, 0, 200);
        // Rotating by 90 makes the frame 720 x 1280. Shrinking so the longer side is 800 gives 720
        // * 800 / 1280 = 450 wide.
        Bitmap upright = new FrameToPicture().getBitmap(RuntimeEnvironment.getApplication(), Device.nv21(frame), ImageFormat.NV21, 1280, 720, 90, false, true);
        assertEquals(450, upright.getWidth());
        assertEquals(800, upright.getHeight());
        // the frame's dark top-left corner is now the top-right one
        assertTrue(Color.red(upright.getPixel(440, 10)) < 80);
        assertTrue(Color.red(upright.getPixel(10, 10)) > 180);
        // The same bytes labelled YV12 give null: only the NV21 case yields a picture here.
        assertEquals(null, new FrameToPicture().getBitmap(RuntimeEnvironment.getApplication(), Device.nv21(frame), ImageFormat.YV12, 1280, 720, 90, false, true));
    }
}
