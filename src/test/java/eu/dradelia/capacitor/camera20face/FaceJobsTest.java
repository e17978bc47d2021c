/*
 * Tests Camera20Face's face-engine methods through the inherited host: compare, enroll, recognize,
 * the stored face list, model download and face events from camera frames. Each test begins with
 * resetDb, so counts from getFaces start at zero. Pictures.face with first argument 0 and 1, and
 * otherwise equal geometry, stands for two different people. The same pictures are either passed
 * as base64 images or shown to the camera. registerFaces and local recognition reject until
 * installModels has run. Recognition events arrive from other threads, so awaitEvent polls for
 * them, while plain calls rely on Host.call's own wait.
 */
package eu.dradelia.capacitor.camera20face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import eu.dradelia.dradelia.inklokken.Device;
import eu.dradelia.dradelia.inklokken.HostedTest;
import eu.dradelia.dradelia.inklokken.Pictures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Camera20Face's jobs on the face engine: compare, enroll, recognize, the face database, models. */
@RunWith(RobolectricTestRunner.class)
public class FaceJobsTest extends HostedTest {
    /**
     * anna and bram differ only in Pictures.face's first argument; compare tells them apart, while
     * the same picture compared with itself is equal.
     */
    private final String anna = Pictures.base64(Pictures.face(0, 320, 240, 110, 60, 120));
    private final String bram = Pictures.base64(Pictures.face(1, 320, 240, 110, 60, 120));

    @Before
    public void emptyTheDatabase() throws Exception {
        // the face engine's database lives as long as the process
        call("resetDb", new JSObject());
    }

    private JSObject call(String method, JSObject options) throws InterruptedException {
        return host.call("Camera20Face", method, options);
    }

    /**
     * The stored faces in the order getFaces lists them; registerFacesTakesBackWhatGetFacesGives
     * relies on that order being stable.
     */
    private JSONArray faces() throws Exception {
        return call("getFaces", new JSObject()).getJSObject("resolve").getJSONArray("faces");
    }

    /**
     * Polls in 100 ms settles for up to 4 s. If no such event came, get(0) throws and the test
     * fails with an index error rather than an assertion.
     */
    private JSObject awaitEvent(String name) throws Exception {
        for (int waited = 0; waited < 4000 && host.events(name).isEmpty(); waited += 100) {
            host.settle(100);
        }
        return host.events(name).get(0);
    }

    @Test
    public void compareTellsFacesApart() throws Exception {
        // The same image compares equal; two different faces do not.
        assertEquals(true, call("compare", new JSObject().put("image1", anna).put("image2", anna)).getJSObject("resolve").getBoolean("equal"));
        assertEquals(false, call("compare", new JSObject().put("image1", anna).put("image2", bram)).getJSObject("resolve").getBoolean("equal"));
        // An empty image string rejects as empty.
        assertEquals("Cannot compare empty files", call("compare", new JSObject().put("image1", "").put("image2", bram)).getString("reject"));
        // A non-empty value the plugin cannot read as an image rejects as invalid.
        assertEquals("Cannot compare invalid files", call("compare", new JSObject().put("image1", "bm90IGFuIGltYWdl").put("image2", bram)).getString("reject"));
    }

    @Test
    public void enrollsRecognizesAndUpdatesAFace() throws Exception {
        JSObject enrolled = call("enrollWithImage", new JSObject().put("image", anna)).getJSObject("resolve");
        // A fresh enrollment gets version "0.1", an empty group_id and equal created_at and
        // updated_at.
        assertEquals("0.1", enrolled.getString("version"));
        assertEquals("", enrolled.getString("group_id"));
        assertEquals(enrolled.getString("created_at"), enrolled.getString("updated_at"));

        JSObject recognized = call("recognizeFromImage", new JSObject().put("image", anna)).getJSObject("resolve");
        assertEquals(enrolled.getString("uuid"), recognized.getString("uuid"));
        assertEquals(enrolled.getString("vector"), recognized.getString("vector"));
        // An unknown face resolves with no data, which Host stores as JSONObject.NULL.
        assertEquals(JSONObject.NULL, call("recognizeFromImage", new JSObject().put("image", bram)).get("resolve"));

        // Enrolling with an existing uuid updates that entry in place. The uuid and created_at
        // stay, the vector changes, and the list still holds one face.
        JSObject updated = call("enrollWithImage", new JSObject().put("image", bram).put("uuid", enrolled.getString("uuid"))).getJSObject("resolve");
        assertEquals(enrolled.getString("uuid"), updated.getString("uuid"));
        assertNotEquals(enrolled.getString("vector"), updated.getString("vector"));
        assertEquals(enrolled.getString("created_at"), updated.getString("created_at"));
        assertEquals(1, faces().length());
    }

    @Test
    public void enrollTakesAPictureAndEnrollsIt() throws Exception {
        // enroll takes its picture from the camera, so the camera is started and a face shown
        // first.
        call("start", new JSObject());
        Device.show(host.camera(), Pictures.face(0, 320, 240, 110, 60, 120));
        JSObject enrolled = call("enroll", new JSObject()).getJSObject("resolve");
        assertEquals(enrolled.getString("uuid"), call("recognizeFromImage", new JSObject().put("image", anna)).getJSObject("resolve").getString("uuid"));

        Device.show(host.camera(), Pictures.face(1, 320, 240, 110, 60, 120));
        JSObject updated = call("enroll", new JSObject().put("uuid", enrolled.getString("uuid"))).getJSObject("resolve");
        assertEquals(enrolled.getString("uuid"), updated.getString("uuid"));
        assertEquals(enrolled.getString("uuid"), call("recognizeFromImage", new JSObject().put("image", bram)).getJSObject("resolve").getString("uuid"));
        Device.show(host.camera(), Pictures.blank(320, 240));
        // A frame without a face makes enroll reject.
        assertEquals("No face found", call("enroll", new JSObject()).getString("reject"));
    }

    @Test
    public void registerFacesTakesBackWhatGetFacesGives() throws Exception {
        installModels();
        call("enrollWithImage", new JSObject().put("image", anna));
        call("enrollWithImage", new JSObject().put("image", bram));
        JSONArray before = faces();
        assertEquals(2, before.length());
        call("resetDb", new JSObject());
        assertTrue(call("registerFaces", new JSObject().put("vectors", before)).has("resolve"));
        // What getFaces returned, once registered again into an emptied database, reads back
        // identically.
        assertEquals(before.toString(), faces().toString());
    }

    @Test
    public void registerFacesParsingRules() throws Exception {
        // Three entries. The first carries faceHash and faceData besides uuid and vector, the
        // second has a vector that cannot be parsed, and the third has a vector already quoted in
        // braces.
        JSArray vectors = new JSArray("[{\"faceHash\":\"h1\",\"uuid\":\"u1\",\"faceData\":\"[0.5, 0.25]\",\"vector\":\"[9]\","
                + "\"created_at\":\"100\",\"updated_at\":\"200\",\"version\":\"v9\",\"group_id\":\"g\"},"
                + "{\"uuid\":\"u2\",\"vector\":\"{0.5, x}\"},"
                + "{\"uuid\":\"u3\",\"vector\":\"\\\"{1.0, 2.0}\\\"\"}]");
        // Without the models, registerFaces rejects before parsing anything.
        assertEquals("20 face models not available", call("registerFaces", new JSObject().put("vectors", vectors)).getString("reject"));
        installModels();
        call("registerFaces", new JSObject().put("vectors", vectors));
        JSONArray faces = faces();
        // The entry with the unparsable vector is dropped, so three entries give two faces.
        assertEquals(2, faces.length());
        JSONObject h1 = faces.getJSONObject(0);
        // The first face's uuid comes from faceHash, not uuid. Its vector comes from faceData,
        // with brackets turned into braces and quotes added, while the "[9]" vector is not used.
        // version, group_id and both timestamps are taken as given.
        assertEquals("h1|\"{0.5, 0.25}\"|v9|g|100|200", h1.getString("uuid") + "|" + h1.getString("vector") + "|" + h1.getString("version") + "|" + h1.getString("group_id") + "|" + h1.getString("created_at") + "|" + h1.getString("updated_at"));
        // u3 has no timestamps of its own: it keeps those of the entry before it
        JSONObject u3 = faces.getJSONObject(1);
        // An entry without a version gets "0.1", and its already quoted vector is kept as it is.
        assertEquals("u3|\"{1.0, 2.0}\"|0.1|100|200", u3.getString("uuid") + "|" + u3.getString("vector") + "|" + u3.getString("version") + "|" + u3.getString("created_at") + "|" + u3.getString("updated_at"));

        // incremental true adds to the stored faces, so 2 + 1 gives 3.
        call("registerFaces", new JSObject().put("vectors", new JSArray("[{\"uuid\":\"u4\",\"vector\":\"[1]\"}]")).put("incremental", true));
        assertEquals(3, faces().length());
        // Without incremental the list is replaced, leaving only u5.
        call("registerFaces", new JSObject().put("vectors", new JSArray("[{\"uuid\":\"u5\",\"vector\":\"[1]\"}]")));
        assertEquals(1, faces().length());
    }

    @Test
    public void removesFaces() throws Exception {
        installModels();
        call("registerFaces", new JSObject().put("vectors", new JSArray("[{\"uuid\":\"u1\",\"vector\":\"[1]\"},{\"uuid\":\"u2\",\"vector\":\"[1]\"},{\"uuid\":\"u3\",\"vector\":\"[1]\"}]")));
        // An unknown uuid rejects with a message naming it.
        assertEquals("No biometric nobody", call("removeFace", new JSObject().put("uuid", "nobody")).getString("reject"));
        assertTrue(call("removeFace", new JSObject().put("uuid", "u1")).has("resolve"));
        // One unknown uuid in the batch makes removeFaces reject, and u2 is not removed either:
        // the count stays at 2.
        assertTrue(call("removeFaces", new JSObject().put("vectors", new JSArray("[{\"uuid\":\"u2\"},{\"uuid\":\"nobody\"}]"))).has("reject"));
        assertEquals(2, faces().length());
        assertTrue(call("removeFaces", new JSObject().put("vectors", new JSArray("[{\"uuid\":\"u2\"}]"))).has("resolve"));
        assertEquals("u3", faces().getJSONObject(0).getString("uuid"));
        call("resetDb", new JSObject());
        assertEquals(0, faces().length());
    }

    @Test
    public void downloadsModelsOncePerAppVersionBehindTheLicence() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.main.get()).edit().putLong("versionCode", 30).commit();
        // With versionCode stored as 30, the call resolves without downloading.
        assertEquals(false, call("downloadModels", new JSObject()).getJSObject("resolve").getBoolean("download"));
        PreferenceManager.getDefaultSharedPreferences(host.main.get()).edit().putLong("versionCode", 29).commit();
        // With versionCode 29 the call attempts a download and rejects. A second call rejects
        // again, so the failure is not remembered as done.
        assertEquals("Exception", call("downloadModels", new JSObject()).getString("reject"));
        assertEquals("Exception", call("downloadModels", new JSObject()).getString("reject"));
    }

    @Test
    public void recognizesEnrolledFacesInTheCameraFrames() throws Exception {
        JSObject local = new JSObject().put("mode", "facial").put("local", true).put("width", 320).put("height", 240);
        // Local recognition rejects until the models are installed.
        assertEquals("20 face models do not exists", call("startRecognition", local).getString("reject"));
        installModels();
        String uuid = call("enrollWithImage", new JSObject().put("image", anna)).getJSObject("resolve").getString("uuid");
        call("startRecognition", local);
        Device.show(host.camera(), Pictures.face(0, 320, 240, 110, 60, 120));
        // Showing the enrolled face yields personDetected with its uuid and a recognition count of
        // 1.
        JSObject person = awaitEvent("personDetected");
        assertEquals(uuid, person.getString("uuid"));
        assertEquals(1, person.getInt("personRecognitions"));

        Device.show(host.camera(), Pictures.face(1, 320, 240, 110, 60, 120));
        // A face that was never enrolled yields faceDetected instead, listing one face.
        JSObject faces = awaitEvent("faceDetected");
        assertEquals(1, faces.getJSONArray("faces").length());
    }

    @Test
    public void comparesCameraFramesWithTheGivenImage() throws Exception {
        installModels();
        // imageToCompareWith makes each frame be compared against that image, reported as
        // onComparison.
        call("startRecognition", new JSObject().put("mode", "facial").put("local", true).put("imageToCompareWith", anna));
        Device.show(host.camera(), Pictures.face(0, 320, 240, 110, 60, 120));
        assertEquals(true, awaitEvent("onComparison").getBoolean("equal"));
    }
}
