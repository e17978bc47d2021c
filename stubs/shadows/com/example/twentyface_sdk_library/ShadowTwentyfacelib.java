// Stand-in for the vendor's native face engine libtwentyface-lib (can't be had here): a Robolectric
// shadow that supplies every native method of twentyfacelib. It finds one face per image, the box
// of the pixels whose brightness differs clearly from the top-left pixel's; a face's vector is
// that box on a small grey grid, mean removed and scaled to unit length, and two faces are as
// similar as the dot product of their vectors. The database is one store for the process.
// No licence is ever accepted.
package com.example.twentyface_sdk_library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.example.twentyface_sdk_library.classes.Biometric;
import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Detection;
import com.example.twentyface_sdk_library.classes.Landmarks;
import com.example.twentyface_sdk_library.classes.Person;
import com.example.twentyface_sdk_library.classes.Rectangle;
import com.example.twentyface_sdk_library.classes.SpoofResult;
import com.example.twentyface_sdk_library.exceptions.DatabaseEntryNotFoundException;
import com.example.twentyface_sdk_library.exceptions.ImageReadException;
import com.example.twentyface_sdk_library.exceptions.LicenseException;
import com.example.twentyface_sdk_library.exceptions.NoFaceFoundException;
import com.example.twentyface_sdk_library.exceptions.SimilarFaceEnrolledException;
import com.example.twentyface_sdk_library.exceptions.SizeException;
import com.example.twentyface_sdk_library.exceptions.TwentyFaceException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each method that takes an image path decodes the file with BitmapFactory and passes the bitmap
 * to its Bitmap twin, where findFace supplies the box and vector that the checks, enrolment,
 * recognition and comparison work on. Every read or write of DB synchronizes on the map, so a
 * multi-id removal or a batch read sees one state. LinkedHashMap keeps records in insertion order,
 * and getBiometricsFromDb pages through that order.
 */
@Implements(twentyfacelib.class)
public class ShadowTwentyfacelib {
    static final String VERSION = "0.1.0";
    static final String MODEL_VERSION = "0.1";
    /** How far (0 to 255) a pixel's brightness must be from the top-left one to count as face. */
    static final int BRIGHTNESS_DIFFERENCE = 64;
    static final int GRID = 8;
    static final int BATCH_SIZE = 100;

    private static final Map<String, Biometric> DB = new LinkedHashMap<>();

    /** The one face of an image: its box and vector. */
    private static class Face {
        final Rectangle box;
        final float[] vector;

        Face(Rectangle box, float[] vector) {
            this.box = box;
            this.vector = vector;
        }

        double similarity(float[] other) {
            double sum = 0;
            for (int i = 0; i < vector.length && i < other.length; i++) {
                sum += vector[i] * other[i];
            }
            return sum;
        }
    }

    @Implementation
    protected static void init(String license_path, String models_root_path, String db_path) throws TwentyFaceException {
        throw new LicenseException("No valid licence");
    }

    @Implementation
    protected static String getVersion() {
        return VERSION;
    }

    @Implementation
    protected static String getModelVersion() {
        return MODEL_VERSION;
    }

    @Implementation
    protected static String getLicenseExpiryDate(String license_path, String password) throws TwentyFaceException {
        throw new LicenseException("No valid licence");
    }

    private static Bitmap load(String path) throws ImageReadException {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new ImageReadException("Cannot read image " + path);
        }
        return bitmap;
    }

    private static int brightness(int color) {
        return (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
    }

    /** The image's face, or null when no pixel differs clearly from the top-left one. */
    private static Face findFace(Bitmap bitmap) throws ImageReadException {
        if (bitmap == null) {
            throw new ImageReadException("No image");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = brightness(pixels[0]);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(brightness(pixels[y * width + x]) - background) > BRIGHTNESS_DIFFERENCE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        Rectangle box = new Rectangle(left, top, right - left + 1, bottom - top + 1);
        float[] vector = new float[GRID * GRID];
        float mean = 0;
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                int x0 = left + col * box.width() / GRID, x1 = Math.max(x0 + 1, left + (col + 1) * box.width() / GRID);
                int y0 = top + row * box.height() / GRID, y1 = Math.max(y0 + 1, top + (row + 1) * box.height() / GRID);
                float sum = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        sum += brightness(pixels[y * width + x]);
                    }
                }
                vector[row * GRID + col] = sum / ((x1 - x0) * (y1 - y0));
                mean += vector[row * GRID + col] / vector.length;
            }
        }
        double length = 0;
        for (int i = 0; i < vector.length; i++) {
            vector[i] -= mean;
            length += vector[i] * vector[i];
        }
        length = Math.sqrt(length);
        for (int i = 0; length > 0 && i < vector.length; i++) {
            vector[i] /= length;
        }
        return new Face(box, vector);
    }

    /** The image's face, checked for size when check_quality; none throws NoFaceFoundException. */
    private static Face requireFace(Bitmap bitmap, Configuration config, boolean check_quality) throws TwentyFaceException {
        return checked(findFace(bitmap), config, check_quality);
    }

    private static Face checked(Face face, Configuration config, boolean check_quality) throws TwentyFaceException {
        if (face == null) {
            throw new NoFaceFoundException("No face found");
        }
        if (check_quality && !bigEnough(face.box, config)) {
            throw new SizeException("Face smaller than " + config.stream_min_face_size + " pixels");
        }
        return face;
    }

    private static boolean bigEnough(Rectangle box, Configuration config) {
        return box.width() >= config.stream_min_face_size && box.height() >= config.stream_min_face_size;
    }

    @Implementation
    protected ArrayList<Detection> detectFaces(String img_path, Configuration config) throws TwentyFaceException {
        return detectFacesBitmap(load(img_path), config);
    }

    @Implementation
    protected ArrayList<Detection> detectFacesBitmap(Bitmap img_bitmap, Configuration config) throws TwentyFaceException {
        ArrayList<Detection> detections = new ArrayList<>();
        Face face = findFace(img_bitmap);
        if (face != null) {
            detections.add(new Detection(0, 1f, face.box, new Landmarks()));
        }
        return detections;
    }

    @Implementation
    protected boolean checkQuality(String img_path, Configuration config, boolean use_closest) throws TwentyFaceException {
        return checkQualityBitmap(load(img_path), config, use_closest);
    }

    @Implementation
    protected boolean checkQualityBitmap(Bitmap img_bitmap, Configuration config, boolean use_closest) throws TwentyFaceException {
        return bigEnough(requireFace(img_bitmap, config, false).box, config);
    }

    @Implementation
    protected boolean checkQualityDetection(String img_path, Configuration config, Detection detection) throws TwentyFaceException {
        return checkQualityBitmapDetection(load(img_path), config, detection);
    }

    @Implementation
    protected boolean checkQualityBitmapDetection(Bitmap img_bitmap, Configuration config, Detection detection) throws TwentyFaceException {
        return bigEnough(detection.get_rectangle(), config);
    }

    @Implementation
    protected String enroll(String img_path, Configuration config, boolean check_quality, boolean use_closest) throws TwentyFaceException {
        return enrollBitmap(load(img_path), config, check_quality, use_closest);
    }

    @Implementation
    protected String enrollBitmap(Bitmap img_bitmap, Configuration config, boolean check_quality, boolean use_closest) throws TwentyFaceException {
        Face face = requireFace(img_bitmap, config, check_quality);
        synchronized (DB) {
            for (Biometric biometric : DB.values()) {
                if (face.similarity(biometric.get_face_vector()) >= config.enroll_threshold) {
                    throw new SimilarFaceEnrolledException("A similar face is enrolled: " + biometric.get_uuid());
                }
            }
            String uuid = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            DB.put(uuid, new Biometric(uuid, face.vector, MODEL_VERSION, now, now, config.db_group));
            return uuid;
        }
    }

    @Implementation
    protected void updateEnroll(String uuid, String path_to_img, Configuration config, boolean check_quality, boolean use_closest) throws TwentyFaceException {
        updateEnrollBitmap(uuid, load(path_to_img), config, check_quality, use_closest);
    }

    @Implementation
    protected void updateEnrollBitmap(String uuid, Bitmap bitmap_img, Configuration config, boolean check_quality, boolean use_closest) throws TwentyFaceException {
        Face face = requireFace(bitmap_img, config, check_quality);
        synchronized (DB) {
            Biometric old = getBiometricFromDb(uuid);
            DB.put(uuid, new Biometric(uuid, face.vector, old.get_model_version(), old.get_created_at(), System.currentTimeMillis(), old.get_group_id()));
        }
    }

    @Implementation
    protected void unenroll(String id) throws TwentyFaceException {
        removeBiometricsFromDb(new String[] {id});
    }

    @Implementation
    protected void resetDb() {
        synchronized (DB) {
            DB.clear();
        }
    }

    @Implementation
    protected ArrayList<Person> recognize(String img_path, Configuration config, boolean check_quality, boolean use_closest) throws TwentyFaceException {
        return recognizeBitmap(load(img_path), config, check_quality, use_closest);
    }

    @Implementation
    protected ArrayList<Person> recognizeBitmap(Bitmap img_bitmap, Configuration config, boolean check_quality, boolean use_closest) throws TwentyFaceException {
        ArrayList<Person> people = new ArrayList<>();
        Face face = findFace(img_bitmap);
        if (face == null) {
            return people;
        }
        checked(face, config, check_quality);
        String uuid = "";
        double best = 0;
        synchronized (DB) {
            for (Biometric biometric : DB.values()) {
                double similarity = face.similarity(biometric.get_face_vector());
                if (similarity >= config.recognize_threshold && similarity > best) {
                    best = similarity;
                    uuid = biometric.get_uuid();
                }
            }
        }
        SpoofResult noSpoofResult = new SpoofResult(false, false, false, 0, false);
        people.add(new Person(uuid, (int) Math.round(100 * best), (float) (1 - best), face.box, uuid.isEmpty() ? 6 : 0, noSpoofResult));
        return people;
    }

    @Implementation
    protected boolean compare(String fst_img, String snd_img, Configuration config, boolean check_quality, double threshold, boolean use_closest) throws TwentyFaceException {
        return compareBitmap(load(fst_img), load(snd_img), config, check_quality, threshold, use_closest);
    }

    @Implementation
    protected boolean compareBitmap(Bitmap fst_bitmap, Bitmap snd_bitmap, Configuration config, boolean check_quality, double threshold, boolean use_closest) throws TwentyFaceException {
        Face first = requireFace(fst_bitmap, config, check_quality);
        return first.similarity(requireFace(snd_bitmap, config, check_quality).vector) >= threshold;
    }

    @Implementation
    protected void getAllBiometricsFromDb(ArrayList<Biometric> biometrics) {
        synchronized (DB) {
            biometrics.addAll(DB.values());
        }
    }

    /** Up to BATCH_SIZE records, from position from_id on, in the order they were stored. */
    @Implementation
    protected void getBiometricsFromDb(long from_id, ArrayList<Biometric> biometrics) {
        synchronized (DB) {
            new ArrayList<>(DB.values()).stream().skip(Math.max(0, from_id)).limit(BATCH_SIZE).forEach(biometrics::add);
        }
    }

    @Implementation
    protected Biometric getBiometricFromDb(String id) throws TwentyFaceException {
        synchronized (DB) {
            Biometric biometric = DB.get(id);
            if (biometric == null) {
                throw new DatabaseEntryNotFoundException("No biometric " + id);
            }
            return biometric;
        }
    }

    @Implementation
    protected void addBiometricsToDb(Biometric[] biometrics) {
        synchronized (DB) {
            for (Biometric biometric : biometrics) {
                DB.put(biometric.get_uuid(), biometric);
            }
        }
    }

    /** Removes all of ids, or nothing when one of them is unknown. */
    @Implementation
    protected void removeBiometricsFromDb(String[] ids) throws TwentyFaceException {
        synchronized (DB) {
            for (String id : ids) {
                getBiometricFromDb(id);
            }
            for (String id : ids) {
                DB.remove(id);
            }
        }
    }

    @Implementation
    protected void removeBiometricsFromDbByBmt(Biometric[] biometrics) throws TwentyFaceException {
        String[] ids = new String[biometrics.length];
        for (int i = 0; i < biometrics.length; i++) {
            ids[i] = biometrics[i].get_uuid();
        }
        removeBiometricsFromDb(ids);
    }
}
