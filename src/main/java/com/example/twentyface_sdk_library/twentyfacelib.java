package com.example.twentyface_sdk_library;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.example.twentyface_sdk_library.classes.Biometric;
import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Detection;
import com.example.twentyface_sdk_library.classes.Person;
import com.example.twentyface_sdk_library.exceptions.TwentyFaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A helper fragment for operating the TwentyFace face identification library.
 * Provides high-level access to face detection, face enrollment, face recognition and face verification.
 */
public class twentyfacelib extends Fragment {
    private static final String TAG = "twentyfacelib";

    static {
        // Runs once, when the class is first loaded and before any native method on this class can
        // run. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError and every later use of the class fails too.
        System.loadLibrary("twentyface-lib");
    }

    /**
     * Logs the call under TAG, then calls through to the base class, which a Fragment subclass
     * must do in onCreate.
     */
    @Override
    public void onCreate(Bundle saved_instance_state) {
        Log.i(TAG, "called onCreate");
        super.onCreate(saved_instance_state);
        // Keeps this fragment instance across configuration changes such as rotation instead of
        // recreating it. The object that the instance native methods are called on therefore stays
        // the same.
        setRetainInstance(true);
    }

    /**
     * Initializes all necessary resources for the TwentyFace face identification library.
     * @param license_path The license path, stored as a file.
     * @param models_root_path The path to the directory in which the models are located.
     * @param db_path The path to the desired database directory to be used or created.
     * @throws TwentyFaceException
     */
    public static native void init(
            String license_path,
            String models_root_path,
            String db_path
    ) throws TwentyFaceException;

    /**
     * Copies until end of stream but never closes either stream, so the caller owns both and must
     * close them. An empty input writes nothing and leaves an empty output file.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // The chunk size changes only how many reads are made, not the result. A 2500-byte asset
        // is moved as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 only at end of stream and may fill only part of the buffer. Only the
        // first read bytes of each chunk are written.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Retrieves the license file from the apk assets and copies it to the external storage
     * @param context can be the activity's context
     * @throws IOException
     */
    public static void license_assets_to_internal(Context context)
            throws IOException {
        String license_asset_folder = "license";
        String license_file_name = "license.txt";
        AssetManager assetManager = context.getResources().getAssets();
        // Both streams start as null so the finally block closes only what was actually opened.
        // The asset is opened before the output file is created, so a missing asset throws without
        // creating or truncating the destination file.
        InputStream in = null;
        OutputStream out = null;
        try {
            // Builds "license/license.txt"; asset paths always use "/" as separator.
            String asset_file_path = license_asset_folder + "/" + license_file_name;
            in = assetManager.open(asset_file_path);

            // The copy lands in the root of the app's external files directory under the bare file
            // name, without the "license" folder. FileOutputStream truncates an existing file, so
            // each call overwrites the previous copy.
            File internal_file = new File(context.getExternalFilesDir(null), license_file_name);
            out = new FileOutputStream(internal_file);
            copyFile(in, out);
        } catch (IOException e) {
            Log.e("tag", "Failed to copy license file");
            // Rethrown after logging so the caller still sees the failure, and the success log
            // below is skipped.
            throw e;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed. A close failure never replaces the exception rethrown from the
            // catch block.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
        // Reached only when the copy finished, since every IOException from the copy is rethrown
        // above.
        Log.d(TAG, "License file copied in storage");
    }

    /**
     * Retrieves the model files from the apk assets and copies them to the external storage
     * @param context can be the activity's context
     * @throws IOException
     */
    public static void models_assets_to_internal(Context context)
            throws IOException {
        String model_asset_folder = "models";
        AssetManager assetManager = context.getResources().getAssets();
        // Stays null only if list throws, and that path rethrows. The null check below therefore
        // only guards a null result returned by list itself.
        String[] files = null;
        try {
            // Lists the entry names directly under "models". Each name is opened as a file below,
            // so the folder is expected to hold files only. A listing failure is logged and
            // rethrown before anything is copied.
            files = assetManager.list(model_asset_folder);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
            throw e;
        }
        // A null or empty listing copies nothing and returns normally. Files are copied in listing
        // order, and the first failure stops the loop. Files copied before it stay in place, and
        // the failing one may be left partly written.
        if (files != null) for (String filename : files) {
            // Fresh stream variables for each file, so the finally block closes only the streams
            // of the current iteration.
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(model_asset_folder + "/" + filename);
                // Model files land flat in the same external files directory as the license copy,
                // under their asset names. An existing file with the same name is overwritten.
                File internal_file = new File(context.getExternalFilesDir(null), filename);
                out = new FileOutputStream(internal_file);
                copyFile(in, out);
            } catch (IOException e) {
                // The message names the file that failed. Rethrowing also abandons every file not
                // yet copied.
                Log.e("tag", "Failed to copy asset file: " + filename, e);
                throw e;
            } finally {
                // Streams are closed at the end of every iteration, not after the loop, so open
                // descriptors do not pile up when many model files are copied.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Obtains the locally installed version of the TwentyFace Face Identification library (extracted from the associated license file).
     * @return Version in the format: "major_version.minor_version.build"
     */
    public static native String getVersion();

    /**
     * Obtains the locally installed version of the models that are necessary for detection, identification and verification procedures.
     * @return Model Version in the format: "major_version.minor_version"
     */
    public static native String getModelVersion();

    /**
     * Obtains the expiry date of the offline license file.
     * @param license_path The path of the license file.
     * @param password The password for the license. May be null in case of online license.
     * @return License Expiry date in the format: "yyyy-MM-dd" or "permanent".
     */
    public static native String getLicenseExpiryDate(
            String license_path,
            String password
    ) throws TwentyFaceException;

    /**
     * Runs a face detection procedure on an image file with specified configuration.
     * @param img_path The image to retrieve detections from.
     * @param config The algorithm configuration to be used.
     * @return A list of Detections made on the provided image.
     * @throws TwentyFaceException
     */
    public native ArrayList<Detection> detectFaces(
            String img_path,
            Configuration config
    ) throws TwentyFaceException;

    /**
     * Runs a face detection procedure on an already loaded Bitmap with specified configuration.
     * @param img_bitmap The Bitmap image to retrieve detections from.
     * @param config The algorithm configuration to be used.
     * @return A list of Detections made on the provided image.
     * @throws TwentyFaceException
     */
    private native ArrayList<Detection> detectFacesBitmap(
            Bitmap img_bitmap,
            Configuration config
    ) throws TwentyFaceException;

    /**
     * Runs a face detection procedure on an already loaded Bitmap with specified configuration.
     * @param img_bitmap The Bitmap image to retrieve detections from.
     * @param config The algorithm configuration to be used.
     * @return A list of Detections made on the provided image.
     * @throws TwentyFaceException
     */
    public ArrayList<Detection> detectFaces(
            Bitmap img_bitmap,
            Configuration config
    ) throws TwentyFaceException {
        // The Bitmap variant shares the public name detectFaces through overloading, while the
        // native entry point keeps its own private name. The call passes straight through with no
        // checks on the Java side.
        return detectFacesBitmap(img_bitmap, config);
    }

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_path The image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    public native String enroll(
            String img_path,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_path The image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    public String enroll(
            String img_path,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException {
        // Defaults use_closest to false, so a multi-face image is not resolved by picking the face
        // closest to the centre.
        return enroll(img_path, config, check_quality, false);
    }

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_path The image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    public String enroll(
            String img_path,
            Configuration config
    ) throws TwentyFaceException {
        // Defaults to quality checking on and use_closest off, the same defaults as the
        // two-argument Bitmap overload.
        return enroll(img_path, config, true, false);
    }

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_bitmap The Bitmap image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    private native String enrollBitmap(
            Bitmap img_bitmap,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_bitmap The Bitmap image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    public String enroll(
            Bitmap img_bitmap,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException {
        // Passes straight through; every Bitmap enroll overload ends in this one native call.
        return enrollBitmap(img_bitmap, config, check_quality, use_closest);
    }

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_bitmap The Bitmap image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    public String enroll(
            Bitmap img_bitmap,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException {
        // Same default as the three-argument path overload: use_closest off.
        return enrollBitmap(img_bitmap, config, check_quality, false);
    }

    /**
     * Enrolls the provided face to the internal database, using the provided identifier, with specified configuration.
     * @param img_bitmap The Bitmap image which contains a single face to enroll.
     * @param config The algorithm configuration to be used.
     * @return UUID uniquely identifying the enrolled face.
     * @throws TwentyFaceException
     */
    public String enroll(
            Bitmap img_bitmap,
            Configuration config
    ) throws TwentyFaceException {
        // Same defaults as the two-argument path overload: quality check on, use_closest off.
        return enrollBitmap(img_bitmap, config, true, false);
    }

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param path_to_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @throws TwentyFaceException
     */
    public native void updateEnroll(
            String uuid,
            String path_to_img,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param path_to_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @throws TwentyFaceException
     */
    public void updateEnroll(
            String uuid,
            String path_to_img,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException{
        // Keeps the caller's quality flag and defaults use_closest to false.
        updateEnroll(uuid, path_to_img, config, check_quality, false);
    }

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param path_to_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @throws TwentyFaceException
     */
    public void updateEnroll(
            String uuid,
            String path_to_img,
            Configuration config
    ) throws TwentyFaceException{
        // Quality check on and use_closest off, the same defaults as the enroll overloads.
        updateEnroll(uuid,
                path_to_img,
                config,
                true,
                false);
    }

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param bitmap_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @throws TwentyFaceException
     */
    private native void updateEnrollBitmap(
            String uuid,
            Bitmap bitmap_img,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param bitmap_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @throws TwentyFaceException
     */
    public void updateEnroll(
            String uuid,
            Bitmap bitmap_img,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException{
        // Passes straight through; every Bitmap updateEnroll overload ends in this one native
        // call.
        updateEnrollBitmap(uuid,
                bitmap_img,
                config,
                check_quality,
                use_closest);
    }

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param bitmap_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @throws TwentyFaceException
     */
    public void updateEnroll(
            String uuid,
            Bitmap bitmap_img,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException{
        // Same default as the path overload with a quality flag: use_closest off.
        updateEnrollBitmap(uuid,
                bitmap_img,
                config,
                check_quality,
                false);
    }

    /**
     * Updates the provided person from the internal database, using the provided identifier, with specified configuration.
     * @param uuid UUID uniquely identifying the enrolled face.
     * @param bitmap_img The image which contains a single face to update.
     * @param config The algorithm configuration to be used.
     * @throws TwentyFaceException
     */
    public void updateEnroll(
            String uuid,
            Bitmap bitmap_img,
            Configuration config
    ) throws TwentyFaceException{
        // Same defaults as the shortest path overload: quality check on, use_closest off.
        updateEnrollBitmap(uuid,
                bitmap_img,
                config,
                true,
                false);
    }

    /**
     * Removes the provided face from the internal database using its UUID.
     * @param id UUID identifying the face which to remove.
     * @throws TwentyFaceException
     */
    public native void unenroll(
            String id
    ) throws TwentyFaceException;

    /**
     * In case the updated library in itself changes the internal database structure, the database shall be reset.
     * All the entries in the database shall be deleted by using this function.
     * @throws TwentyFaceException
     */
    public native void resetDb() throws TwentyFaceException;

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_path The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    public native ArrayList<Person> recognize(
            String img_path,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_path The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    public ArrayList<Person> recognize(
            String img_path,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException {
        // Keeps the caller's quality flag and defaults use_closest to false.
        return recognize(img_path, config, check_quality, false);
    }

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_path The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    public ArrayList<Person> recognize(
            String img_path,
            Configuration config
    ) throws TwentyFaceException {
        // Quality check on and use_closest off, matching the enroll defaults.
        return recognize(img_path, config, true, false);
    }

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_bitmap The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    private native ArrayList<Person> recognizeBitmap(
            Bitmap img_bitmap,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_bitmap The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    public ArrayList<Person> recognize(
            Bitmap img_bitmap,
            Configuration config,
            boolean check_quality,
            boolean use_closest
    ) throws TwentyFaceException {
        // Passes straight through; every Bitmap recognize overload ends in this one native call.
        return recognizeBitmap(img_bitmap, config, check_quality, use_closest);
    }

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_bitmap The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    public ArrayList<Person> recognize(
            Bitmap img_bitmap,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException {
        // Same default as the path overload with a quality flag: use_closest off.
        return recognizeBitmap(img_bitmap, config, check_quality, false);
    }

    /**
     * Recognizes all faces on the provided image, in relation to the internal database records and with specified configuration.
     * A recognition means finding for each face detected in an image its close matches in the internal database.
     * @param img_bitmap The image which contains the faces to recognize.
     * @param config The algorithm configuration to be used.
     * @return A list list of all the faces found in the image with their respective matches.
     * @throws TwentyFaceException
     */
    public ArrayList<Person> recognize(
            Bitmap img_bitmap,
            Configuration config
    ) throws TwentyFaceException {
        // Same defaults as the two-argument path overload: quality check on, use_closest off.
        return recognizeBitmap(img_bitmap, config, true, false);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param fst_img The first image which contains the first face of the pair.
     * @param snd_img The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param threshold A value between 0.5 and 1 which is used for establishing if two faces registered to correspond to the same person.
     * If not provided the default value: 0.86 is used.
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public native boolean compare(
            String fst_img,
            String snd_img,
            Configuration config,
            boolean check_quality,
            double threshold,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param fst_img The first image which contains the first face of the pair.
     * @param snd_img The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param threshold A value between 0.5 and 1 which is used for establishing if two faces registered to correspond to the same person.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            String fst_img,
            String snd_img,
            Configuration config,
            boolean check_quality,
            double threshold
    ) throws TwentyFaceException{
        // Keeps the caller's threshold and quality flag; only use_closest defaults to false.
        return compare(fst_img,
                snd_img,
                config,
                check_quality,
                threshold,
                false);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * Uses the default Threshold value: 0.86 for judging the degree of similarity between two faces.
     * @param fst_img The first image which contains the first face of the pair.
     * @param snd_img The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            String fst_img,
            String snd_img,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException{
        // 0.86 is the documented default threshold, inside the documented range of 0.5 to 1. The
        // same literal is repeated in the other defaulting compare overloads, so changing the
        // default means changing all four and their doc comments.
        return compare(fst_img,
                snd_img,
                config,
                check_quality,
                0.86,
                false);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * Uses the default Check Quality = true and Threshold value: 0.86 for judging the degree of similarity between two faces.
     * @param fst_img The first image which contains the first face of the pair.
     * @param snd_img The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            String fst_img,
            String snd_img,
            Configuration config
    ) throws TwentyFaceException {
        // Quality check on, default threshold 0.86, use_closest off.
        return compare(fst_img,
                snd_img,
                config,
                true,
                0.86,
                false);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param fst_bitmap The first image which contains the first face of the pair.
     * @param snd_bitmap The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param threshold A value between 0.5 and 1 which is used for establishing if two faces registered to correspond to the same person.
     * If not provided the default value: 0.86 is used.
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    private native boolean compareBitmap(
            Bitmap fst_bitmap,
            Bitmap snd_bitmap,
            Configuration config,
            boolean check_quality,
            double threshold,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param fst_bitmap The first image which contains the first face of the pair.
     * @param snd_bitmap The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param threshold A value between 0.5 and 1 which is used for establishing if two faces registered to correspond to the same person.
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            Bitmap fst_bitmap,
            Bitmap snd_bitmap,
            Configuration config,
            boolean check_quality,
            double threshold,
            boolean use_closest
    ) throws TwentyFaceException{
        // Passes all six arguments unchanged; no range check on threshold is made on the Java
        // side.
        return compareBitmap(fst_bitmap,
                snd_bitmap,
                config,
                check_quality,
                threshold,
                use_closest);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param fst_bitmap The first image which contains the first face of the pair.
     * @param snd_bitmap The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @param threshold A value between 0.5 and 1 which is used for establishing if two faces registered to correspond to the same person.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            Bitmap fst_bitmap,
            Bitmap snd_bitmap,
            Configuration config,
            boolean check_quality,
            double threshold
    ) throws TwentyFaceException{
        // Keeps the caller's threshold; only use_closest defaults to false.
        return compareBitmap(fst_bitmap,
                snd_bitmap,
                config,
                check_quality,
                threshold,
                false);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * Uses the default Threshold value: 0.86 for judging the degree of similarity between two faces.
     * @param fst_bitmap The first image which contains the first face of the pair.
     * @param snd_bitmap The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @param check_quality If image quality should be checked or not
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            Bitmap fst_bitmap,
            Bitmap snd_bitmap,
            Configuration config,
            boolean check_quality
    ) throws TwentyFaceException{
        // Uses the default threshold 0.86, which must stay in step with the path overloads.
        return compareBitmap(fst_bitmap,
                snd_bitmap,
                config,
                check_quality,
                0.86,
                false);
    }

    /**
     * Compares one face from two images (or uuids in database) and with specified configuration.
     * A comparison means establishing if the two faces in the provided images are of the same person or not.
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * Uses the default Check Quality = true and Threshold value: 0.86 for judging the degree of similarity between two faces.
     * @param fst_bitmap The first image which contains the first face of the pair.
     * @param snd_bitmap The second image which contains the second face of the pair.
     * @param config The algorithm configuration to be used.
     * @return True, if the two faces belong to the same person or False otherwise.
     * @throws TwentyFaceException
     */
    public boolean compare(
            Bitmap fst_bitmap,
            Bitmap snd_bitmap,
            Configuration config
    ) throws TwentyFaceException {
        // Quality check on, default threshold 0.86, use_closest off, the same as the shortest path
        // overload.
        return compareBitmap(fst_bitmap,
                snd_bitmap,
                config,
                true,
                0.86,
                false);
    }

    /**
     * Asserts the quality of an unconstrained face image and with specified configuration.
     * Quality refers to criteria such as luminosity, smile, hat, sunglasses, frontal face position, distance from camera, etc...
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param img_path The image which contains one face to assert quality for.
     * @param config The algorithm configuration to be used.
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    public native boolean checkQuality(
            String img_path,
            Configuration config,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Asserts the quality of an unconstrained face image and with specified configuration.
     * Quality refers to criteria such as luminosity, smile, hat, sunglasses, frontal face position, distance from camera, etc...
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param img_path The image which contains one face to assert quality for.
     * @param config The algorithm configuration to be used.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    public boolean checkQuality(
            String img_path,
            Configuration config
    ) throws TwentyFaceException {
        // There is no quality flag to default here; only use_closest defaults to false.
        return checkQuality(img_path, config, false);
    }

    /**
     * Asserts the quality of an unconstrained face image and with specified configuration.
     * Quality refers to criteria such as luminosity, smile, hat, sunglasses, frontal face position, distance from camera, etc...
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param img_bitmap The image which contains one face to assert quality for.
     * @param config The algorithm configuration to be used.
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    private native boolean checkQualityBitmap(
            Bitmap img_bitmap,
            Configuration config,
            boolean use_closest
    ) throws TwentyFaceException;

    /**
     * Asserts the quality of an unconstrained face image and with specified configuration.
     * Quality refers to criteria such as luminosity, smile, hat, sunglasses, frontal face position, distance from camera, etc...
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param img_bitmap The image which contains one face to assert quality for.
     * @param config The algorithm configuration to be used.
     * @param use_closest If used the closest face to image center instead of throwing an exception.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    public boolean checkQuality(
            Bitmap img_bitmap,
            Configuration config,
            boolean use_closest
    ) throws TwentyFaceException {
        // Passes straight through to the private native Bitmap entry point.
        return checkQualityBitmap(img_bitmap, config, use_closest);
    }

    /**
     * Asserts the quality of an unconstrained face image and with specified configuration.
     * Quality refers to criteria such as luminosity, smile, hat, sunglasses, frontal face position, distance from camera, etc...
     * In case multiple faces are present in one image, the detection closest to the image center is picked for processing.
     * @param img_bitmap The image which contains one face to assert quality for.
     * @param config The algorithm configuration to be used.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    public boolean checkQuality(
            Bitmap img_bitmap,
            Configuration config
    ) throws TwentyFaceException {
        // Same default as the path overload: use_closest off.
        return checkQualityBitmap(img_bitmap, config, false);
    }

    /**
     * Compute quality of a face image based on the provided detection.
     * @param img_bitmap The image which contains faces.
     * @param config The algorithm configuration to be used.
     * @param detection A detection.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    private native boolean checkQualityBitmapDetection(
            Bitmap img_bitmap,
            Configuration config,
            Detection detection
    ) throws TwentyFaceException;

    /**
     * Compute quality of a face image based on the provided detection.
     * @param img_bitmap The image which contains faces.
     * @param config The algorithm configuration to be used.
     * @param detection A detection.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    public boolean checkQualityDetection(
            Bitmap img_bitmap,
            Configuration config,
            Detection detection
    ) throws TwentyFaceException {
        // The detection is passed as given; nothing here checks that it came from this same
        // bitmap.
        return checkQualityBitmapDetection(img_bitmap, config, detection);
    }

    /**
     * Compute quality of a face image based on the provided detection.
     * @param img_path The image which contains faces.
     * @param config The algorithm configuration to be used.
     * @param detection A detection.
     * @return A boolean representing true if quality is acceptable or false otherwise.
     * @throws TwentyFaceException
     */
    public native boolean checkQualityDetection(
            String img_path,
            Configuration config,
            Detection detection
    ) throws TwentyFaceException;

    /**
     * Reads all the loaded biometrics from the database.
     * @param biometrics A list of biometrics
     * @throws TwentyFaceException
     */
    public native void getAllBiometricsFromDb(
            ArrayList<Biometric> biometrics
    ) throws TwentyFaceException ;

    /**
     * Reads the loaded biometrics from the database starting from the specified id and ending with an id specified by the batch size.
     * @param from_id The starting id of the biometrics to read.
     * @param biometrics A list of biometrics
     * @throws TwentyFaceException
     */
    public native void getBiometricsFromDb(
            long from_id,
            ArrayList<Biometric> biometrics
    ) throws TwentyFaceException;

    /**
     * Gets the biometric with specified by the uuid
     * @param id The uuid of the biometric.
     * @return The biometric
     * @throws TwentyFaceException
     */
    public native Biometric getBiometricFromDb(
            String id
    ) throws TwentyFaceException;

    /**
     * Writes biometrics to the database.
     * @param biometrics A list of biometrics
     * @throws TwentyFaceException
     */
    public native void addBiometricsToDb(
            Biometric[] biometrics
    ) throws TwentyFaceException;

    /**
     * Removes the specified biometrics from the database.
     * @param ids uuids of biometrics
     * @throws TwentyFaceException
     */
    public native void removeBiometricsFromDb(
            String[] ids
    ) throws TwentyFaceException;

    /**
     * Removes the specified biometrics from the database.
     * @param biometrics A list of biometrics
     * @throws TwentyFaceException
     */
    public native void removeBiometricsFromDbByBmt(
            Biometric[] biometrics
    ) throws TwentyFaceException;
}
