/*
 * Runs the face SDK under Robolectric, each test on a database that setUp resets first. The tests
 * build face and blank pictures with Pictures, pass them as Bitmaps or as PNG file paths from
 * file, and check detection, quality limits, enrollment and batched reads of stored biometrics,
 * plus the licence checks and Camera20Face.unzip.
 */
package com.example.twentyface_sdk_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.example.twentyface_sdk_library.classes.Biometric;
import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Detection;
import com.example.twentyface_sdk_library.classes.Rectangle;
import com.example.twentyface_sdk_library.exceptions.DatabaseEntryNotFoundException;
import com.example.twentyface_sdk_library.exceptions.ImageReadException;
import com.example.twentyface_sdk_library.exceptions.LicenseException;
import com.example.twentyface_sdk_library.exceptions.NoFaceFoundException;
import com.example.twentyface_sdk_library.exceptions.QualityException;
import com.example.twentyface_sdk_library.exceptions.SimilarFaceEnrolledException;

import eu.dradelia.capacitor.camera20face.Camera20Face;
import eu.dradelia.dradelia.inklokken.Pictures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The SDK's public calls, as an app makes them. */
@RunWith(RobolectricTestRunner.class)
public class TwentyfacelibTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final twentyfacelib tf = new twentyfacelib();
    private final Configuration config = new Configuration();

    @Before
    public void setUp() throws Exception {
        // Clears stored biometrics so each test starts with an empty database, whatever ran
        // before.
        tf.resetDb();
    }

    private String file(Bitmap picture) throws IOException {
        // The SDK calls that take a path read the picture from a file, so this writes a lossless
        // PNG to the cache and returns its path.
        File file = File.createTempFile("picture", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void detectsFacesAndChecksTheirSize() throws Exception {
        String face = file(Pictures.face(0, 320, 240, 110, 60, 120));
        ArrayList<Detection> detections = tf.detectFaces(face, config);
        Rectangle box = detections.get(0).get_rectangle();
        // The expected box is left 110, top 60, width and height 120, matching the last three
        // arguments given to Pictures.face.
        assertEquals("110,60,120,120", box.left() + "," + box.top() + "," + box.width() + "," + box.height());
        // A blank picture is no error for detectFaces or recognize, which return empty lists;
        // enroll throws instead.
        assertTrue(tf.detectFaces(Pictures.blank(320, 240), config).isEmpty());
        assertTrue(tf.recognize(Pictures.blank(320, 240), config).isEmpty());
        assertThrows(NoFaceFoundException.class, () -> tf.enroll(Pictures.blank(320, 240), config));
        // A path with no file behind it gives ImageReadException.
        assertThrows(ImageReadException.class, () -> tf.detectFaces(new File(context.getCacheDir(), "none.png").getPath(), config));

        // The detected face is 120 wide: a minimum of 100 passes, 121 fails.
        config.stream_min_face_size = 100;
        assertTrue(tf.checkQuality(face, config));
        assertTrue(tf.checkQualityDetection(face, config, detections.get(0)));
        config.stream_min_face_size = 121;
        assertFalse(tf.checkQuality(Pictures.face(0, 320, 240, 110, 60, 120), config));
        assertThrows(QualityException.class, () -> tf.enroll(face, config));
        assertThrows(QualityException.class, () -> tf.compare(face, face, config));
        // With false as third argument, recognize still returns the one face although it fails the
        // 121 minimum.
        assertEquals(1, tf.recognize(face, config, false).size());
    }

    @Test
    public void enrollsOnlyFacesNotYetEnrolled() throws Exception {
        Bitmap anna = Pictures.face(0, 320, 240, 110, 60, 120);
        String uuid = tf.enroll(anna, config);
        assertThrows(SimilarFaceEnrolledException.class, () -> tf.enroll(anna, config));
        assertEquals(uuid, tf.recognize(anna, config).get(0).get_uuid());
        assertThrows(DatabaseEntryNotFoundException.class, () -> tf.updateEnroll("nobody", anna, config));
        tf.unenroll(uuid);
        assertThrows(DatabaseEntryNotFoundException.class, () -> tf.getBiometricFromDb(uuid));
        // After unenroll the face is still found, but its result carries an empty uuid.
        assertEquals("", tf.recognize(anna, config).get(0).get_uuid());
    }

    @Test
    public void readsTheDatabaseInBatches() throws Exception {
        Biometric[] biometrics = new Biometric[150];
        for (int i = 0; i < biometrics.length; i++) {
            // The last constructor argument is what get_updated_at reads back.
            biometrics[i] = new Biometric("u" + i, new float[] {1}, "0.1", i, i);
        }
        tf.addBiometricsToDb(biometrics);
        // Adding u0 again replaces it: the total stays 150 and the first entry now has updated_at
        // 9.
        tf.addBiometricsToDb(new Biometric[] {new Biometric("u0", new float[] {2}, "0.1", 0, 9)});
        ArrayList<Biometric> batch = new ArrayList<>();
        // Reads are paged by 100 from the given offset: 0 gives u0 to u99, 100 gives the remaining
        // 50.
        tf.getBiometricsFromDb(0, batch);
        assertEquals(100, batch.size());
        assertEquals(9, batch.get(0).get_updated_at());
        batch.clear();
        tf.getBiometricsFromDb(100, batch);
        assertEquals(50, batch.size());
        assertEquals("u100", batch.get(0).get_uuid());

        tf.removeBiometricsFromDbByBmt(new Biometric[] {biometrics[1], biometrics[2]});
        // u1 is already gone, so this call throws and removes nothing: of 150, only u1 and u2
        // went, leaving 148 with u0 then u3.
        assertThrows(DatabaseEntryNotFoundException.class, () -> tf.removeBiometricsFromDbByBmt(new Biometric[] {biometrics[3], biometrics[1]}));
        ArrayList<Biometric> all = new ArrayList<>();
        tf.getAllBiometricsFromDb(all);
        assertEquals(148, all.size());
        assertEquals("u3", all.get(1).get_uuid());
    }

    @Test
    public void theLicenceIsChecked() {
        // With these paths the licence check fails, both for init and for reading the expiry date.
        assertThrows(LicenseException.class, () -> twentyfacelib.init("license.txt", "models", "db"));
        assertThrows(LicenseException.class, () -> twentyfacelib.getLicenseExpiryDate("license.txt", null));
        // Without the licence asset the copy fails with IOException and leaves no license.txt in
        // the external files directory.
        assertThrows(IOException.class, () -> twentyfacelib.license_assets_to_internal(context));
        assertFalse(new File(context.getExternalFilesDir(null), "license.txt").exists());
    }

    @Test
    public void unzipSkipsEntriesOutsideTheFolder() throws Exception {
        File zip = new File(context.getCacheDir(), "models.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // ../evil.txt would resolve to the cache directory, one level above the target folder.
            for (String name : new String[] {"../evil.txt", "models/a.bin"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        File folder = new File(context.getCacheDir(), "unzipped");
        Camera20Face.unzip(zip, folder);
        assertTrue(new File(folder, "models/a.bin").exists());
        // The entry inside the folder is written; the one reaching outside it is not.
        assertFalse(new File(context.getCacheDir(), "evil.txt").exists());
    }
}
