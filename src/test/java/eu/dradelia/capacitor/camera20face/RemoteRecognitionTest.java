/*
 * Tests remote facial recognition, with mode "facial" and local false, through a Host built per
 * test. start adds both cameras at the given orientation before the Host opens MainActivity, then
 * starts recognition in a container of the given size. Each picture shows a dark square block,
 * which the faceDetected event reports twice. The "original" box is in upright frame pixels, and
 * the "computed" box is mirrored and scaled onto the container. awaitFace polls for the first such
 * event, and tearDown closes the Host after each test.
 */
package eu.dradelia.capacitor.camera20face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import eu.dradelia.dradelia.inklokken.Device;
import eu.dradelia.dradelia.inklokken.Host;
import eu.dradelia.dradelia.inklokken.Pictures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** startRecognition with mode "facial" and local false: MotionDetector's faceDetected events. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRecognitionTest {
    /**
     * Set only in start; a test that never called start would make tearDown throw on the null
     * host.
     */
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /** Remote recognition in a container of width x height (density 1), cameras mounted at orientation. */
    private void start(int orientation, int width, int height) throws InterruptedException {
        Device.addCameras(orientation);
        host = new Host(false);
        host.call("Camera20Face", "startRecognition", new JSObject().put("mode", "facial").put("local", false).put("width", width).put("height", height));
    }

    /** The first face event's face, waiting up to 3 s for it. */
    private JSObject awaitFace() throws Exception {
        // Polls in 100 ms settles for up to 3 s. Without an event, get(0) throws and fails the
        // test.
        for (int waited = 0; waited < 3000 && host.events("faceDetected").isEmpty(); waited += 100) {
            host.settle(100);
        }
        // Copies the face through its JSON text to get a JSObject, whose getJSObject the
        // assertions use.
        return new JSObject(host.events("faceDetected").get(0).getJSONArray("faces").getJSONObject(0).toString());
    }

    private static void assertBox(JSObject box, int left, int top, int w, int h) throws Exception {
        // Joins all four values into one string so that a failing assertion shows the whole box.
        assertEquals(left + "," + top + "," + w + "," + h, box.getInt("left") + "," + box.getInt("top") + "," + box.getInt("w") + "," + box.getInt("h"));
    }

    @Test
    public void reportsTheBlockAndMapsItOntoTheContainer() throws Exception {
        // A 320 x 240 container is half of the 640 x 480 frame, so computed boxes are half the
        // size of original ones.
        start(0, 320, 240);
        Device.show(host.camera(), Pictures.blank(640, 480));
        host.settle(700);
        // A blank frame produces no faceDetected event within 700 ms.
        assertTrue(host.events("faceDetected").isEmpty());

        Device.show(host.camera(), Pictures.square(640, 480, 200, 120, 160));
        JSObject face = awaitFace();
        assertBox(face.getJSObject("original"), 200, 120, 160, 160);
        // mirrored: 640 - 200 - 160 = 280 frame pixels from the left, at half scale
        assertBox(face.getJSObject("computed"), 140, 60, 80, 80);
        JSObject image = host.events("faceDetected").get(0).getJSObject("image");
        // Cameras mounted at 0 report rotation 0.
        assertEquals(0, image.getInt("rotation"));
    }

    @Test
    public void turnsTheBoxWithACameraMountedAt90() throws Exception {
        // The 240 x 320 container matches the upright 480 x 640 frame at half scale.
        start(90, 240, 320);
        Device.show(host.camera(), Pictures.square(640, 480, 100, 40, 160));
        JSObject face = awaitFace();
        // in the upright 480 x 640 frame the block starts at x = 480 - 40 - 160, y = 100
        assertBox(face.getJSObject("original"), 280, 100, 160, 160);
        // Mirrored in the upright frame, 480 - 280 - 160 = 40, and halved that gives left 20; top
        // 100 and size 160 halve to 50 and 80.
        assertBox(face.getJSObject("computed"), 20, 50, 80, 80);
        assertEquals(90, host.events("faceDetected").get(0).getJSObject("image").getInt("rotation"));
    }

    @Test
    public void pauseStopsEventsUntilResume() throws Exception {
        start(0, 320, 240);
        // Paused right after start: a frame with a block and 1 s of settling produce no event.
        assertTrue(host.call("Camera20Face", "pauseRecognition", new JSObject()).has("resolve"));
        Device.show(host.camera(), Pictures.square(640, 480, 200, 120, 160));
        host.settle(1000);
        assertTrue(host.events("faceDetected").isEmpty());
        assertTrue(host.call("Camera20Face", "resumeRecognition", new JSObject()).has("resolve"));
        // After resume, the same frame gives the block's box unchanged.
        assertBox(awaitFace().getJSObject("original"), 200, 120, 160, 160);
    }
}
