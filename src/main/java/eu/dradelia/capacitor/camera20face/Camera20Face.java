/*
 * Bridges a web app to native face detection, recognition, enrollment, barcode scanning and camera
 * control on Android. Some calls from JavaScript act at once on the face library's local biometric
 * store: compare, register, list and remove. Others are saved and finished later, when the camera
 * fragment reports back through the listener methods; these resolve the saved call or emit events
 * such as personDetected and faceDetected. Camera, recognition and model-download calls first
 * check permissions, and the permission result handler replays them with the saved call. The
 * fragment field, the enroll and recognition configurations and the download state are shared
 * across calls, so capture, flash, pause and video calls reject unless a camera is running.
 */
package eu.dradelia.capacitor.camera20face;

import android.Manifest;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.twentyface_sdk_library.classes.Biometric;
import com.example.twentyface_sdk_library.classes.Configuration;
import com.example.twentyface_sdk_library.classes.Person;
import com.example.twentyface_sdk_library.classes.Rectangle;
import com.example.twentyface_sdk_library.twentyfacelib;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the permissions the bridge checks in hasRequiredPermissions and the request codes that
 * handleRequestPermissionsResult accepts.
 */
@NativePlugin(
        permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET},
        requestCodes = {Camera20Face.REQUEST_CAMERA_PERMISSION, Camera20Face.REQUEST_DOWNLOAD_PERMISSION, Camera20Face.REQUEST_RECOGNITION_PERMISSION}
)
public class Camera20Face extends Plugin implements CameraActivity.Camera20FaceListener {
    // Each request code records which action to resume once permissions are granted: camera
    // preview, recognition preview or model download.
    static final int REQUEST_CAMERA_PERMISSION = 1234;
    static final int REQUEST_DOWNLOAD_PERMISSION = 2345;
    static final int REQUEST_RECOGNITION_PERMISSION = 3456;

    // Values assigned to the fragment's recognition field by startCamera; the empty value means a
    // preview without recognition.
    static final String RECOGNITION_NONE = "";
    static final String RECOGNITION_BARCODE = "barcode";
    static final String RECOGNITION_LOCAL = "local";
    static final String RECOGNITION_REMOTE = "remote";

    private static final String TAG = "Camera20Face";
    // Set to the app cache directory each time startRecordVideo runs; getFilePath builds video
    // paths from it, so it is empty until a recording has been started.
    private static String VIDEO_FILE_PATH = "";
    private static String VIDEO_FILE_EXTENSION = ".mp4";
    // True from the moment a model download is started until the archive has been extracted or
    // extraction has failed; while it is true, downloadModel rejects new requests.
    private boolean downloadBusy = false;
    // Kept between calls: enrollWithImage reuses the previous value when given an empty
    // configuration, and onEnrollment reapplies the enroll defaults to it each time.
    public Configuration enrollConfiguration = null;
    public Configuration recognitionConfiguration = null;
    public String enrollUuid = "";

    // a test method for echo
    @PluginMethod()
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", value);
        // Resolves with the same value it received, or null when no value was sent.
        call.resolve(ret);
    }

    @PluginMethod()
    public void start(PluginCall call) {
        // The call is saved so that, if permissions must be requested first,
        // handleRequestPermissionsResult can still start the camera with it and resolve it.
        saveCall(call);
        if (hasRequiredPermissions()) {
            // false selects a preview with no recognition, so the fragment gets the empty
            // recognition mode.
            startCamera(call, false);
        } else {
            pluginRequestPermissions(new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_CAMERA_PERMISSION);
        }
    }

    @PluginMethod()
    public void startRecognition(PluginCall call) {
        saveCall(call);
        if (hasRequiredPermissions()) {
            // true makes startCamera read the mode, local and configuration options and choose a
            // recognition mode from them.
            startCamera(call, true);
        } else {
            pluginRequestPermissions(new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_RECOGNITION_PERMISSION);
        }
    }

    // compare images
    @PluginMethod()
    public void compare(PluginCall call) {
        saveCall(call);
        String imageBase64_1 = call.getString("image1");
        String imageBase64_2 = call.getString("image2");

        JSObject configurationObject = call.getObject("configuration");
        Configuration configuration = new Configuration();
        // An empty configuration object keeps a fresh Configuration; either way the recognition
        // defaults are applied next, overriding sharpness, exposure and threshold.
        if (configurationObject.length() > 0) {
            configuration = createConfiguration20Face(configurationObject);
        }
        configuration = setDefaultRecognitionConfiguration(configuration);
        // Both images must be non-empty Base64 strings; a decode that yields null for either one
        // rejects with the invalid-file message.
        if (imageBase64_1.length() > 0 && imageBase64_2.length() > 0) {
            Bitmap bmp1 = Base64Image.getBitmap(imageBase64_1);
            Bitmap bmp2 = Base64Image.getBitmap(imageBase64_2);
            if (bmp1 != null && bmp2 != null) {
                twentyfacelib tf = new twentyfacelib();
                try {
                    // The boolean result is returned directly as equal; any exception from the
                    // library rejects with its message.
                    Boolean compare = tf.compare(bmp1, bmp2, configuration, true);
                    JSObject ret = new JSObject();
                    ret.put("equal", compare);
                    call.resolve(ret);
                } catch (Exception exc) {
                    Log.d(TAG, exc.getMessage());
                    call.reject(exc.getMessage());
                }
            } else {
                call.reject("Cannot compare invalid files");
            }
        } else {
            call.reject("Cannot compare empty files");
        }
    }

    @PluginMethod()
    public void recognizeFromImage(PluginCall call) {
        saveCall(call);

        String imageBase64 = call.getString("image");

        // get the configuration
        JSObject configurationObject = call.getObject("configuration");
        // Unlike enrollment, recognition always starts from the given or a new configuration, so
        // nothing carries over from an earlier call.
        if (configurationObject.length() > 0) {
            this.recognitionConfiguration = createConfiguration20Face(configurationObject);
        } else {
            this.recognitionConfiguration = new Configuration();
        }
        this.recognitionConfiguration = setDefaultRecognitionConfiguration(this.recognitionConfiguration);

        if (imageBase64.length() > 0) {
            Bitmap bmp = Base64Image.getBitmap(imageBase64);
            if (bmp != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Re-encodes the decoded bitmap as JPEG at quality 70 because onRecognize
                    // takes JPEG bytes and writes them to a file for the library.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
                    // onRecognize resolves the saved call itself, with the match or null;
                    // exceptions thrown there land in the catches below.
                    this.onRecognize(bytes.toByteArray());
                } catch (OutOfMemoryError ex) {
                    Log.d(TAG, "Camera20Face OutOfMemoryError");
                    call.reject("Picture too large (memory)");
                } catch (IOException ex) {
                    Log.d(TAG, "Camera20Face IOException");
                    call.reject("IO Error when extracting exif");
                } catch (Exception ex) {
                    String className = ex.getClass().getName();
                    // Logs only the simple class name, e.g. java.lang.IllegalStateException
                    // becomes IllegalStateException.
                    Log.d(TAG, className.substring(className.lastIndexOf('.') + 1));
                    call.reject("Something went wrong");
                }
            } else {
                call.reject("Cannot recognize from invalid file");
            }
        } else {
            call.reject("Cannot recognize from empty file");
        }
    }

    @PluginMethod()
    public void enrollWithImage(PluginCall call) {
        saveCall(call);

        String imageBase64 = call.getString("image");

        // get the configuration
        JSObject configurationObject = call.getObject("configuration");
        // An empty uuid enrolls a new face; a non-empty one updates that stored entry (see
        // onEnrollment).
        String uuid = call.getString("uuid", "");

        // An empty configuration keeps whatever enrollConfiguration holds from earlier calls; a
        // null there is replaced by a new Configuration in the defaults step.
        if (configurationObject.length() > 0) {
            this.enrollConfiguration = createConfiguration20Face(configurationObject);
        }
        // set defaults
        this.enrollConfiguration = setDefaultEnrollConfiguration(this.enrollConfiguration);

        if (imageBase64.length() > 0) {
            Bitmap bmp = Base64Image.getBitmap(imageBase64);
            if (bmp != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
                    // onEnrollment resolves with the stored biometric or rejects with Enrollment
                    // failed, both through the saved call.
                    this.onEnrollment(bytes.toByteArray(), uuid);
                } catch (OutOfMemoryError ex) {
                    Log.d(TAG, "Camera20Face OutOfMemoryError");
                    call.reject("Picture too large (memory)");
                } catch (IOException ex) {
                    Log.d(TAG, "Camera20Face IOException");
                    call.reject("IO Error when extracting exif");
                } catch (Exception ex) {
                    String className = ex.getClass().getName();
                    Log.d(TAG, className.substring(className.lastIndexOf('.') + 1));
                    call.reject("Something went wrong");
                }
            } else {
                call.reject("Cannot enroll with invalid file");
            }
        } else {
            call.reject("Cannot enroll with empty file");
        }
    }

    @PluginMethod()
    public void flip(final PluginCall call) {
        try {
            // Throws when no camera fragment is running, since fragment is then null; the
            // exception becomes the rejection below.
            fragment.switchCamera();
            call.resolve();
        } catch (Exception ex) {
            call.reject("failed to flip camera");
        }
    }

    @PluginMethod()
    public void capture(final PluginCall call) {
        // The picture arrives later through onPictureTaken, which resolves the call saved in
        // makePicture.
        makePicture(call, false);
    }

    @PluginMethod()
    public void enroll(final PluginCall call) {
        // With enroll true the fragment's result goes to onEnrollment, which stores the face and
        // resolves the saved call.
        makePicture(call, true);
    }

    private void makePicture(final PluginCall call, final boolean enroll) {
        // A camera counts as running only when the fragment exists and has an open Camera.
        if (!hasCamera(call)) {
            call.reject("Camera is not running");
            return;
        }

        // Saved after the running check, so a rejected call never replaces the one waiting for a
        // picture.
        saveCall(call);

        Integer quality = call.getInt("quality", 85);
        // A width or height of 0 is passed on unchanged to the fragment.
        Integer targetWidth = call.getInt("width", 0);
        Integer targetHeight = call.getInt("height", 0);
        String uuid = call.getString("uuid", "");

        if (enroll) {
            JSObject configurationObject = call.getObject("configuration");
            // For enrollment the configuration is rebuilt from the call each time.
            this.enrollConfiguration = createConfiguration20Face(configurationObject);
        }
        // set defaults
        this.enrollConfiguration = setDefaultEnrollConfiguration(this.enrollConfiguration);

        // Registers this plugin as listener again before the shot so the result reaches the saved
        // call.
        fragment.setEventListener(this);
        fragment.takePicture(targetWidth, targetHeight, quality, enroll, uuid);
    }

    private Configuration createConfiguration20Face(JSObject configurationObject) {
        Gson gson = new Gson();
        // Maps the JSON keys onto Configuration fields by name through Gson; keys without a
        // matching field are ignored and missing ones keep the field defaults.
        return gson.fromJson(configurationObject.toString(), Configuration.class);
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        // ensure single thread
        bridge.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container with id containerViewId exists only while a camera started by
                // startCamera is shown, so its absence means there is nothing to stop.
                FrameLayout containerView = getBridge().getActivity().findViewById(containerViewId);
                if (containerView != null) {
                    ((ViewGroup)getBridge().getWebView().getParent()).removeView(containerView);
                    // startCamera made the web view transparent to show the preview behind it;
                    // white makes the page opaque again.
                    getBridge().getWebView().setBackgroundColor(Color.WHITE);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // state has been saved.
                    fragmentTransaction.commitAllowingStateLoss();
                    // Clearing the field makes hasView and hasCamera report false, so later camera
                    // calls reject.
                    fragment = null;

                    call.resolve();
                } else {
                    call.reject("camera already stopped");
                }
            }
        });
    }

    @PluginMethod()
    public void pauseRecognition(PluginCall call) {
        // Short-circuit: the fragment is asked only when a camera is running; a false answer from
        // it rejects too.
        if (hasCamera(call) && fragment.pauseRecognition()) {
            call.resolve();
        } else {
            call.reject("cannot pause recognition");
        }
    }

    @PluginMethod()
    public void resumeRecognition(PluginCall call) {
        if (hasCamera(call) && fragment.resumeRecognition()) {
            call.resolve();
        } else {
            call.reject("cannot resume recognition");
        }
    }

    @PluginMethod()
    public void getSupportedFlashModes(final PluginCall call) {
        if (!hasCamera(call)) {
            call.reject("Camera is not running");
            return;
        }

        // Read directly from the live Camera parameters; a camera without a flash reports null and
        // gives an empty result array.
        List<String> flashModes = fragment.getCamera().getParameters().getSupportedFlashModes();
        JSArray flashModesReturn = new JSArray();
        if (flashModes != null) {
            for (int i = 0; i < flashModes.size(); i++) {
                flashModesReturn.put(flashModes.get(i));
            }
        }
        JSObject ret = new JSObject();
        ret.put("result", flashModesReturn);
        call.resolve(ret);
    }

    @PluginMethod()
    public void setFlashMode(final PluginCall call) {
        if (!hasCamera(call)) {
            call.reject("Camera is not running");
            return;
        }
        // Valid values are those in the list that getSupportedFlashModes returns.
        String flashMode = call.getString("flashMode");
        if (flashMode == null || flashMode.isEmpty()) {
            call.reject("flashMode required parameter is missing");
            return;
        }
        Camera camera = fragment.getCamera();
        Camera.Parameters params = camera.getParameters();
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();

        // Only a mode reported as supported by the camera is applied. A camera without a flash
        // reports null.
        if (flashModes != null && flashModes.indexOf(flashMode) > -1) {
            params.setFlashMode(flashMode);
            fragment.setCameraParameters(params);
            call.resolve();
        } else {
            call.error("Flash mode not recognised: " + flashMode);
        }
    }

    @PluginMethod()
    public void downloadModels(PluginCall call) {
        saveCall(call);
        // INTERNET is requested as well because the models come from a remote download.
        if (hasRequiredPermissions()) {
            this.downloadModel(call);
        } else {
            pluginRequestPermissions(new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
            }, REQUEST_DOWNLOAD_PERMISSION);
        }
    }

    @PluginMethod()
    public void removeFace(PluginCall call) {
        saveCall(call);
        String uuid = call.getString("uuid");
        twentyfacelib tf = new twentyfacelib();
        try {
            // unenroll removes a single entry by uuid; a library exception rejects with its
            // message.
            tf.unenroll(uuid);
            call.resolve();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            call.reject(ex.getMessage());
        }
    }

    @PluginMethod()
    public void removeFaces(PluginCall call) {
        saveCall(call);
        JSArray vectors = call.getArray("vectors");

        twentyfacelib tf = new twentyfacelib();
        // The array is sized up front; each element must be an object with a uuid string, and the
        // first that is not makes getJSONObject or getString throw, rejecting the call before
        // anything is removed.
        String[] uuids = new String[vectors.length()];
        try {
            for(int i = 0; i < vectors.length(); i++){
                JSONObject json = vectors.getJSONObject(i);
                uuids[i] = json.getString("uuid");
            }
            tf.removeBiometricsFromDb(uuids);
            call.resolve();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            call.reject(ex.getMessage());
        }
    }

    @PluginMethod()
    public void resetDb(PluginCall call) {
        saveCall(call);
        try {
            twentyfacelib tf = new twentyfacelib();
            tf.resetDb();
            call.resolve();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            call.reject(ex.getMessage());
        }
    }

    @PluginMethod()
    public void getFaces(PluginCall call) {
        saveCall(call);
        twentyfacelib tf = new twentyfacelib();
        try {
            // The library fills the list passed in rather than returning one.
            ArrayList<Biometric> biometrics = new ArrayList();
            tf.getAllBiometricsFromDb(biometrics);

            JSObject result = new JSObject();
            JSArray entries = new JSArray();
            for(Biometric biometric : biometrics){
                JSObject obj = new JSObject();
                // Turns e.g. [0.1, 0.2] into the text "{0.1, 0.2}" with the quote characters kept
                // inside the string; registerFaces strips these same characters, so this output
                // can be fed back into it.
                obj.put("vector", Arrays.toString(biometric.get_face_vector()).replace("[", "\"{").replace("]","}\""));
                obj.put("uuid", biometric.get_uuid());
                obj.put("version", biometric.get_model_version());
                obj.put("group_id", biometric.get_group_id());
                // Timestamps are returned as strings; registerFaces parses them back with
                // Long.parseLong.
                obj.put("created_at", "" + biometric.get_created_at());
                obj.put("updated_at", "" + biometric.get_updated_at());
                entries.put(obj);
            }
            result.put("faces", entries);
            call.resolve(result);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            call.reject(ex.getMessage());
        }
    }

    // Runs the runnable on a new plain thread that is started at once, and returns that thread so
    // the caller can join or inspect it.
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    @PluginMethod()
    public void registerFaces(PluginCall call) {
        saveCall(call);
        try {
            Context context = getBridge().getContext();
            // This model file is taken as proof that the model download has been extracted;
            // without it nothing is registered and the store is left untouched.
            File f = new File(context.getExternalFilesDir(null), "twentyfacenet.caffemodel.1");
            if (!f.exists()){
                call.reject("20 face models not available");
                return;
            }

            JSArray vectors = call.getArray("vectors");
            // By default the whole store is reset first, so the given vectors replace all faces;
            // incremental true adds to the existing ones instead.
            Boolean incremental = call.getBoolean("incremental", false);

            twentyfacelib tf = new twentyfacelib();
            if (!incremental) {
                tf.resetDb();
            }

            List<Biometric> biometrics = new ArrayList<>();
            // Both timestamps start at the call time in milliseconds and are overwritten whenever
            // an entry carries a parsable value.
            Long created_at = (new Date()).getTime();
            Long updated_at = created_at;
            String default_model_version = twentyfacelib.getModelVersion();
            for(int i = 0; i < vectors.length(); i++){
                try {
                    JSONObject json = vectors.getJSONObject(i);
                    // faceHash and faceData take precedence, with uuid and vector as fallbacks;
                    // optString yields an empty string for a missing key, which triggers the
                    // fallback.
                    String uuid = json.optString("faceHash");
                    if (uuid.length() <= 0) {
                        uuid = json.optString("uuid");
                    }

                    String vectorString = json.optString("faceData");
                    if (vectorString.length() <= 0) {
                        vectorString = json.optString("vector");
                    }
                    // Removes brackets, braces and quotes, then splits on commas, so "{0.5, -1.2}"
                    // becomes ["0.5", " -1.2"]; Float.parseFloat ignores the surrounding spaces.
                    String[] vectorArray = vectorString.replaceAll("\\[|\\]|\\{|\\}|\"", "").split(",");
                    float[] vector = getFloats(vectorArray);

                    // Entries without a version are stamped with the model version the library
                    // reports now.
                    String model_version = default_model_version;
                    if (json.has("version")) {
                        model_version = json.getString("version");
                    }

                    String group_id = "";
                    if (json.has("group_id")) {
                        group_id = json.getString("group_id");
                    }

                    try {
                        // convert string epoch to long
                        created_at = Long.parseLong( json.getString("created_at") );
                    } catch (Exception ex) {}
                    try {
                        // convert string epoch to long
                        updated_at = Long.parseLong( json.getString("updated_at") );
                    } catch (Exception ex) {}

                    try {
                        // Entries with an unparsable vector or no id are dropped silently, as are
                        // entries whose Biometric construction throws.
                        if (vector != null && uuid.length() > 0) {
                            biometrics.add(new Biometric(uuid, vector, model_version, created_at, updated_at, group_id));
                        }
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                    // entries that cannot be read are skipped
                }
            }

            try {
                // All collected entries are written in one call; if none survived, the store stays
                // as it is after the optional reset.
                if (biometrics.size()>0) {
                    tf.addBiometricsToDb(biometrics.toArray(new Biometric[0]));
                }
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
                call.reject(ex.getMessage());
                return;
            }
            call.resolve();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            call.reject(ex.getMessage());
        }
    }

    private float[] getFloats(String[] strings) {
        // Returns null at the first value that does not parse, e.g. ["1.0", "x"]; an empty vector
        // string splits to [""] and also yields null.
        float[] floats = new float[strings.length];
        for (int i=0; i < strings.length; i++) {
            try {
                floats[i] = Float.parseFloat(strings[i]);
            } catch(Exception ex) {
                Log.d(TAG, ex.getMessage());
                return null;
            }
        }
        return floats;
    }

    private boolean downloadModel(PluginCall call) {
        PackageInfo pInfo;
        Context context = bridge.getContext();
        // The default preferences hold versionCode, the app version for which models were last
        // extracted.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Long appVersion;
            // getLongVersionCode exists from API 28; older versions fall back to the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                appVersion = pInfo.getLongVersionCode();
            } else {
                appVersion = new Long(pInfo.versionCode);
            }
            Log.d("Motion", Long.toString(sp.getLong("versionCode", 0)) + " :: " + Long.toString(appVersion) + " app");
            // Downloads only when the app version is newer than the one recorded after the last
            // extraction: stored 0 on a first run with app 12 starts a download, while stored 12
            // with app 12 resolves with download false.
            if (sp.getLong("versionCode", 0) < appVersion && !this.downloadBusy) {
                this.downloadBusy = true;
                Log.d("Motion", "start download");
                // Copies the licence assets into internal storage before the download starts.
                twentyfacelib.license_assets_to_internal(context);
                File zip = new File(context.getExternalFilesDir(null), "models.zip");
                // The earlier archive is removed so the extraction step only ever unpacks the file
                // from this download.
                if (zip.exists()) {
                    zip.delete();
                }
                // The receiver is registered before the download is enqueued so the completion
                // broadcast cannot be missed; it unregisters itself once it sees its download id.
                context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // Kept so the receiver can settle this call once the download and extraction end.
                this.downloadModelCall = call;
                twentyfacelib tf = new twentyfacelib();
                // The caller may choose a model version; otherwise the library's current one is
                // used to build the download path.
                String version = call.getString("version", tf.getModelVersion());
                Log.d("Motion", "license: " + tf.getLicenseExpiryDate((new File(context.getExternalFilesDir(null), "license.txt")).getAbsolutePath(), ""));
                // Enqueuing happens on a background thread through DownloadModel, which stores the
                // id the receiver waits for.
                new DownloadModel(version).execute();
            } else if (this.downloadBusy) {
                call.reject("Download busy");
            } else {
                JSObject ret = new JSObject();
                try {
                    ret.put("download", false);
                } catch (Exception ex) { }
                call.resolve(ret);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Refused before the download was enqueued, so a retry is not taken for busy.
            this.downloadBusy = false;
            call.reject("Exception");
        }

        // The return value is always true and carries no result; outcomes reach JavaScript through
        // the call.
        return true;
    }

    // Held from downloadModel until the completion broadcast settles it.
    private PluginCall downloadModelCall;

    // Set by DownloadModel when the request is enqueued; broadcasts for other downloads carry
    // other ids and are ignored.
    private long downloadID;
    // Settles downloadModelCall once the archive has been downloaded and extracted.
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Log.d("Motion", "download complete");
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadID == id) {
                // downloadModel registers the receiver again for each download.
                context.unregisterReceiver(this);
                // Extraction and file work run off the main thread, on which broadcasts are
                // delivered.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Motion", "extract zipfile");
                        File zipFile = new File(context.getExternalFilesDir(null), "models.zip");
                        try {
                            if (!zipFile.exists()){
                                // Falls back to this second name when models.zip is not present.
                                zipFile = new File(context.getExternalFilesDir(null), "models-1.zip");
                            }
                            if (zipFile.exists()) {
                                // Unpacks into the same app-specific external directory in which
                                // registerFaces and startCamera look for the model file.
                                unzip(zipFile, context.getExternalFilesDir(null));
                                zipFile.delete();

                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                PackageInfo pInfo;
                                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                                Long version;
                                if (Build.VERSION.SDK_INT >= 28) {
                                    version = pInfo.getLongVersionCode();
                                } else {
                                    version = new Long(pInfo.versionCode);
                                }
                                SharedPreferences.Editor preferencesEditor = sp.edit();
                                Log.d("Motion", "preferences");
                                // Checks whether a versionCode entry exists at all in the
                                // preferences.
                                if (!isInitializedInSP("versionCode", context)) {
                                    preferencesEditor.putString("versionCode","");
                                }
                                Log.d("Motion", "version code init");
                                // Recording the current app version makes later downloadModels
                                // calls skip the download until the app version rises.
                                preferencesEditor.putLong("versionCode", version);
                                preferencesEditor.apply();
                                Log.d("Motion", "version code applied");
                                JSObject ret = new JSObject();
                                try {
                                    ret.put("download", true);
                                } catch (Exception ex) { }
                                downloadModelCall.resolve(ret);
                            } else {
                                // Neither archive name exists, so nothing was extracted and the
                                // stored version stays unchanged.
                                downloadModelCall.reject("Download failed");
                            }
                        } catch (Exception e) {
                            Log.e("Motion", "download fail", e);
                            downloadModelCall.reject("Download failed");
                        }
                        // Cleared on every outcome, success or failure, so a new download can be
                        // requested.
                        downloadBusy = false;
                        Log.d("Motion", "download complete");
                    }
                });
            }
        }
    };

    // Chunk size used to copy each zip entry to disk.
    static final int BUFFER_SIZE = 8192;
    public static void unzip(File zipFile, File unzipLocation) throws IOException {
        // Reads entries in stream order; each file is written fully before the next entry is read.
        ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                ZipEntry entry = zipInput.getNextEntry();
                if (entry == null) {
                    break;
                }

                File file = new File(unzipLocation, entry.getName());
                // skip entries that would end up outside the target directory
                if (!file.getCanonicalPath().startsWith(unzipLocation.getCanonicalPath() + File.separator))
                    continue;
                // For a directory entry the entry itself is the directory to ensure; for a file it
                // is the parent, so a nested path such as a/b/c.bin gets a/b created first.
                File dir = entry.isDirectory() ? file : file.getParentFile();

                // When a directory still does not exist and mkdirs fails, the whole extraction
                // stops with an IOException.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    int size;
                    // Copies until read returns -1, which marks the end of the current entry, not
                    // of the archive.
                    while ((size = zipInput.read(buffer)) != -1)
                        stream.write(buffer, 0, size);
                }
                finally {
                    stream.close();
                }
            }
        } finally {
            // Closing in finally releases the archive even when an entry fails.
            zipInput.close();
        }
    }

    public static boolean isInitializedInSP(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> preferencesMap = preferences.getAll();
        // True when any value, of any type, is stored under the key.
        return (preferencesMap.get(key) != null);
    }

    // Enqueues the model archive with the system DownloadManager; downloadModel calls execute
    // without parameters, so the version comes from the constructor.
    private class DownloadModel extends AsyncTask<String, Void, String> {
        private String version;

        DownloadModel(String version) {
            this.version = version;
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d("Motion", "do in background");
            // Set here as well, although downloadModel has already set it before starting this
            // task.
            downloadBusy = true;
            String url = "https://models.example/uploads/20face/"+this.version+"/models.zip";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Facial recognition - Models");
            request.setDescription("Downloading models for facial recognition");
            request.setVisibleInDownloadsUi(false);
            // Hidden from the notification area and the Downloads app; completion is observed only
            // through the broadcast receiver.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // Saves as models.zip in the app's external files directory, where the receiver looks
            // for it.
            request.setDestinationInExternalFilesDir(getBridge().getContext(),
                    null, "models.zip");

            // get download service and enqueue file
            DownloadManager manager = (DownloadManager) getBridge().getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The id links the later ACTION_DOWNLOAD_COMPLETE broadcast to this request.
            downloadID = manager.enqueue(request);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("Motion", "execute complete");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this plugin's three request codes are handled; others get only the base class
        // handling.
        if (requestCode == REQUEST_CAMERA_PERMISSION || requestCode == REQUEST_RECOGNITION_PERMISSION || requestCode == REQUEST_DOWNLOAD_PERMISSION) {
            boolean permissionsOK = true;
            for(int perm: grantResults){
                // Every result must be granted; an empty result array leaves permissionsOK true
                // and the action goes ahead.
                permissionsOK = permissionsOK && (perm == PackageManager.PERMISSION_GRANTED);
            }
            // The saved call is the one stored by start, startRecognition or downloadModels before
            // permissions were requested.
            PluginCall savedCall = getSavedCall();
            if (permissionsOK) {
                if (requestCode == REQUEST_DOWNLOAD_PERMISSION) {
                    downloadModel(savedCall);
                } else {
                    // The recognition request code restarts the camera with recognition, the
                    // camera request code without it.
                    startCamera(savedCall, (requestCode == REQUEST_RECOGNITION_PERMISSION));
                }
            } else {
                savedCall.reject("permission failed");
            }
        }
    }

    // Creates a Configuration when given null, so callers may pass the field before any
    // configuration was set.
    private Configuration setDefaultEnrollConfiguration(Configuration configuration) {
        if (configuration == null)
            configuration = new Configuration();
        // A minimum face size of 0 or above 101 becomes 70, e.g. 120 becomes 70 while 40 is kept;
        // the other values below are overwritten whatever the caller sent.
        if (configuration.stream_min_face_size == 0 || configuration.stream_min_face_size > 101)
            configuration.stream_min_face_size = 70;
        configuration.pose_checker_x_frontal_max = 20;
        configuration.pose_checker_y_frontal_max = 20;
        configuration.sharpness_checker_min_sharpness = 3.8f;
        configuration.exposure_max = 3;
        configuration.enroll_threshold = 0.65;
        return configuration;
    }

    // Unlike the enroll variant this one needs a non-null configuration.
    private Configuration setDefaultRecognitionConfiguration(Configuration configuration) {
        // Same range rule as for enrollment but with 50 as the fallback; sharpness, exposure and
        // threshold are always replaced.
        if (configuration.stream_min_face_size == 0 || configuration.stream_min_face_size > 101)
            configuration.stream_min_face_size = 50;
        configuration.sharpness_checker_min_sharpness = 3.4f;
        configuration.exposure_max = 6;
        configuration.recognize_threshold = 0.77;
        return configuration;
    }

    // The running camera fragment; null when none has been started or after stop.
    private CameraActivity fragment;
    // Fixed view id used both to add the preview container and to find it again in stop and
    // startCamera.
    private int containerViewId = 20;

    private void startCamera(PluginCall call, Boolean recognize) {
        // No position, an empty one or rear selects the back camera; any other value, such as
        // front, selects the front one.
        final String position = call.getString("position");
        final String cameraPosition = position != null && !position.isEmpty() && !"rear".equals(position) ? "front" : "back";
        final Integer x = call.getInt("x", 0);
        final Integer y = call.getInt("y", 0);
        final Integer width = call.getInt("width", 0);
        final Integer height = call.getInt("height", 0);
        final Integer paddingBottom = call.getInt("paddingBottom", 0);
        final Boolean toBack = call.getBoolean("toBack", false);
        final Boolean storeToFile = call.getBoolean("storeToFile", false);
        // Defaults to true, so EXIF stripping is off unless the caller asks for it.
        final Boolean disableExifHeaderStripping = call.getBoolean("disableExifHeaderStripping", true);
        final String defaultRecognitionMode = "facial";
        String mode = "";
        String imageToCompareWith = "";
        Configuration configuration = null;
        Boolean isLocal = false;

        if (recognize) {
            mode = call.getString("mode", defaultRecognitionMode);
            isLocal = call.getBoolean("local", false);

            if (isLocal) {
                // Local recognition takes its configuration object from the call; the recognition
                // defaults are applied on top of it below.
                configuration = createConfiguration20Face(call.getObject("configuration"));

                imageToCompareWith = call.getString("imageToCompareWith", "");
                String model_version = twentyfacelib.getModelVersion();
                configuration = setDefaultRecognitionConfiguration(configuration);
                // is it checking for the models?
                Log.d("Motiondetector", "model " + model_version);
                // An empty model version means the library has no models to use, so local
                // recognition cannot run.
                if (model_version == null || model_version.length() == 0){
                    call.reject("20 face models not available");
                    return;
                }
                Context context = getBridge().getContext();
                File f = new File(context.getExternalFilesDir(null), "twentyfacenet.caffemodel.1");
                if (!f.exists()){
                    call.reject("20 face models do not exists");
                    return;
                }
            }
        }

        // A start rejected below hands the running fragment back.
        final CameraActivity runningFragment = fragment;
        // The new fragment is configured here but attached only on the UI thread below, after
        // checking that no container exists.
        fragment = new CameraActivity();
        fragment.setEventListener(this);
        fragment.defaultCamera = cameraPosition;
        fragment.tapToTakePicture = false;
        fragment.dragEnabled = false;
        fragment.tapToFocus = true;
        fragment.disableExifHeaderStripping = disableExifHeaderStripping;
        fragment.storeToFile = storeToFile;
        fragment.toBack = toBack;
        // Recognition with mode facial and local true gives local, facial without local gives
        // remote, any other mode gives barcode, and a plain start gives the empty mode.
        fragment.recognition = recognize ? (defaultRecognitionMode.equals(mode) ? (isLocal ? RECOGNITION_LOCAL : RECOGNITION_REMOTE) : RECOGNITION_BARCODE) : RECOGNITION_NONE;
        fragment.recognitionConfiguration = configuration;
        // How many successive recognitions the fragment is set to expect; defaults to 1.
        fragment.numberOfSuccessiveRecognitions = call.getInt("numberOfSuccessiveRecognitions",1);
        fragment.hiddenPreview = call.getBoolean("hidden", false);
        fragment.imageToCompareWith = imageToCompareWith;

        // ensure single thread
        bridge.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final DisplayMetrics metrics = getBridge().getActivity().getResources().getDisplayMetrics();
                // Converts dp to pixels, e.g. x = 10 at density 3 becomes 30.
                int computedX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, metrics);
                int computedY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, metrics);
                int computedPaddingBottom = 0;
                if (paddingBottom != 0) {
                    computedPaddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingBottom, metrics);
                }
                float pxWidth;
                float pxHeight;
                if(width != 0) {
                    pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
                } else {
                    Display display = getBridge().getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    pxWidth = size.x;
                    // COMPLEX_UNIT_PX returns the value unchanged, so the full display width in
                    // pixels is used when no width is given.
                    pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxWidth, metrics);
                }
                if(height != 0) {
                    pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
                } else {
                    Display display = getBridge().getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    pxHeight = size.y;
                    pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxHeight, metrics);
                }

                int computedWidth = (int) pxWidth;
                // The bottom padding is subtracted from the height only, e.g. a height of 800 dp
                // with 20 dp padding at density 2 gives 1600 − 40 = 1560 pixels.
                int computedHeight = (int) pxHeight - computedPaddingBottom;

                if (fragment != null) {
                    fragment.setRect(computedX, computedY, computedWidth, computedHeight);
                }

                // look up an existing container
                FrameLayout containerView = getBridge().getActivity().findViewById(containerViewId);

                // create the container for the fragment
                if (containerView == null && fragment != null) {
                    containerView = new FrameLayout(getActivity().getApplicationContext());
                    containerView.setId(containerViewId);

                    // A transparent web view lets the preview underneath show through the page.
                    getBridge().getWebView().setBackgroundColor(0x00000000);
                    ((ViewGroup)getBridge().getWebView().getParent()).addView(containerView);

                    // With toBack the web view is raised above the preview, so the page is drawn
                    // over it.
                    if (toBack) {
                        getBridge().getWebView().getParent().bringChildToFront(getBridge().getWebView());
                    }
                    FragmentManager fragmentManager = getBridge().getActivity().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(containerView.getId(), fragment);
                    fragmentTransaction.commitAllowingStateLoss();

                    // Resolves as soon as the fragment is added, before the camera has opened.
                    call.resolve();
                } else {
                    // Puts back the fragment that was running, so the rejected start leaves the
                    // shown camera in place.
                    fragment = runningFragment;
                    call.reject("camera already started");
                }

            }
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
    }

    @Override
    public void onPictureTaken(String originalPicture) {
        JSObject ret = new JSObject();
        ret.put("value", originalPicture);
        getSavedCall().resolve(ret);
    }

    // Throws on file or library errors; recognizeFromImage turns those into rejections.
    public void onRecognize(byte[] originalPicture) throws Exception {
        long currentTimestamp = System.currentTimeMillis();

        // Each call writes a temporary file named register followed by the current millisecond
        // time.
        File photo = new File(getActivity().getApplicationContext().getExternalFilesDir(null).toString()+"/register"+currentTimestamp+".jpg");
        photo.createNewFile();

        FileOutputStream fos=new FileOutputStream(photo);
        fos.write(originalPicture);
        fos.flush();

        try {
            fos.close();
        }
        catch (IOException e) {

        }

        if (photo.exists()){
            if (recognitionConfiguration == null)
                recognitionConfiguration = new Configuration();
            recognitionConfiguration = setDefaultRecognitionConfiguration(recognitionConfiguration);

            twentyfacelib tf = new twentyfacelib();
            ArrayList<Person> people = tf.recognize(photo.getAbsolutePath(), recognitionConfiguration, true);

            // Only the first person the library returns is used; an empty list counts as no match.
            String uuid = people.isEmpty() ? null : people.get(0).get_uuid();

            if (uuid != null && uuid.length() > 0) {
                Biometric biometric = tf.getBiometricFromDb(uuid);
                // Same quoted brace format as getFaces, so the vector can be passed back to
                // registerFaces.
                String vector = Arrays.toString(biometric.get_face_vector()).replace("[", "\"{").replace("]","}\"");

                JSObject ret = new JSObject();
                ret.put("uuid", uuid);
                ret.put("vector", vector);
                ret.put("version", biometric.get_model_version());
                ret.put("group_id", biometric.get_group_id());
                ret.put("created_at", "" + biometric.get_created_at());
                ret.put("updated_at", "" + biometric.get_updated_at());
                getSavedCall().resolve(ret);
            } else {
                // No match still resolves the call, with null instead of a rejection.
                getSavedCall().resolve(null);
            }

            // The temporary photo is removed after a result has been sent.
            photo.delete();
        } else {
            onPictureTakenError("fileError");
        }
    }


    @Override
    public void onEnrollment(byte[] originalPicture, String uuid) throws Exception {
        long currentTimestamp = System.currentTimeMillis();

        File photo = new File(getActivity().getApplicationContext().getExternalFilesDir(null).toString()+"/register"+currentTimestamp+".jpg");
        photo.createNewFile();

        FileOutputStream fos=new FileOutputStream(photo);
        fos.write(originalPicture);
        fos.flush();

        try {
            fos.close();
        }
        catch (IOException e) {

        }

        if (photo.exists()){

            // Applies the enroll defaults again, which also covers a null configuration when
            // onEnrollment is reached from the fragment.
            this.enrollConfiguration = setDefaultEnrollConfiguration(this.enrollConfiguration);

            twentyfacelib tf = new twentyfacelib();

            // A non-empty uuid updates that stored face and keeps the uuid; otherwise enroll
            // creates an entry and returns its uuid.
            if (uuid.length() > 0) {
                tf.updateEnroll(uuid, photo.getAbsolutePath(), this.enrollConfiguration, true);
            } else {
                uuid = tf.enroll(photo.getAbsolutePath(), this.enrollConfiguration, true);
            }

            // A null or empty uuid from enroll means no face was stored, which rejects the saved
            // call.
            if (uuid != null && uuid.length() > 0) {
                Biometric biometric = tf.getBiometricFromDb(uuid);
                String vector = Arrays.toString(biometric.get_face_vector()).replace("[", "\"{").replace("]","}\"");

                JSObject ret = new JSObject();
                ret.put("uuid", uuid);
                ret.put("vector", vector);
                ret.put("version", biometric.get_model_version());
                ret.put("group_id", biometric.get_group_id());
                ret.put("created_at", "" + biometric.get_created_at());
                ret.put("updated_at", "" + biometric.get_updated_at());
                getSavedCall().resolve(ret);
            } else {
                getSavedCall().reject("Enrollment failed");
            }

            photo.delete();
        } else {
            onPictureTakenError("fileError");
        }
    }

    @Override
    public void onPictureTakenError(String message) {
        // Rejects the call saved by the action that asked for the picture.
        getSavedCall().reject(message);
    }

    @Override
    public void onSnapshotTaken(String originalPicture) {
        // Wraps the single snapshot in a one-element array under result.
        JSArray ret = new JSArray();
        ret.put(originalPicture);
        PluginCall savedCall = getSavedCall();
        JSObject response = new JSObject();
        response.put("result", ret);

        savedCall.resolve(response);
    }

    @Override
    public void onSnapshotTakenError(String message) {
        getSavedCall().reject(message);
    }

    @Override
    public void onCameraStarted() {
        // Resolves the last saved call when the fragment reports that the camera has opened.
        PluginCall call = getSavedCall();
        System.out.println("camera started");

        call.resolve();
    }

    @Override
    public void onStartRecordVideo() {

    }

    @Override
    public void onStartRecordVideoError(String error) {
        getSavedCall().reject(error);
    }

    @Override
    public void onStopRecordVideo(String filePath) {
        // Resolves the call saved by stopRecordVideo with the recorded file's path under
        // videoFilePath.
        PluginCall call = getSavedCall();

        JSObject response = new JSObject();
        response.put("videoFilePath", filePath);

        call.resolve(response);
    }

    @Override
    public void onStopRecordVideoError(String error) {
        getSavedCall().reject(error);
    }

    @Override
    public void onFocusSet(int pointX, int pointY) {

    }

    @Override
    public void onFocusSetError(String message) {

    }

    @Override
    public void onBackButton() {

    }

    // Emits a personDetected event with the raw face rectangle, its mapping onto the preview
    // container, the frame and container sizes and the recognition count.
    @Override
    public void onCameraPerson(Person p, int w, int h, int rotation, int computedWidth, int computedHeight, int computedTop, int computedLeft, int count, JSObject log) {
        Log.d(TAG, "motion detected");
        JSObject jsonPerson = new JSObject();
        JSObject jsonFace = new JSObject();
        JSObject jsonImage = new JSObject();
        JSObject jsonContainer = new JSObject();
        JSObject jsonFaceRect = new JSObject();
        JSObject jsonFaceComputedRect = new JSObject();
        // When p is null both rectangles are filled with zeros.
        if( p instanceof Person) {
            jsonFaceRect.put("left", p.get_rectangle().left());
            jsonFaceRect.put("top", p.get_rectangle().top());
            jsonFaceRect.put("w", p.get_rectangle().width());
            jsonFaceRect.put("h", p.get_rectangle().height());
            calculateTransformedFaceRectangle(computedWidth, computedHeight, w, h, rotation, p.get_rectangle(), jsonFaceComputedRect);
        } else {
            jsonFaceRect.put("left", 0);
            jsonFaceRect.put("top", 0);
            jsonFaceRect.put("w", 0);
            jsonFaceRect.put("h", 0);
            jsonFaceComputedRect.put("left", 0);
            jsonFaceComputedRect.put("top", 0);
            jsonFaceComputedRect.put("w", 0);
            jsonFaceComputedRect.put("h", 0);
        }
        jsonFace.put("original", jsonFaceRect);
        jsonFace.put("computed", jsonFaceComputedRect);

        jsonImage.put("w", w);
        jsonImage.put("h", h);
        jsonImage.put("rotation", rotation);
        jsonContainer.put("w", computedWidth);
        jsonContainer.put("h", computedHeight);
        jsonContainer.put("top", computedTop);
        jsonContainer.put("left", computedLeft);

        jsonPerson.put("uuid", p.get_uuid());
        jsonPerson.put("confidence", p.get_confidence());
        jsonPerson.put("face", jsonFace);
        jsonPerson.put("image", jsonImage);
        jsonPerson.put("container", jsonContainer);
        jsonPerson.put("personRecognitions", count);

        // The fragment's log may carry a total entry with a datetime start time in milliseconds;
        // its duration is set to the time elapsed until now, e.g. a start at 1000 read at 1350
        // gives 350.
        JSObject totalLog = log.getJSObject("total");
        if (totalLog != null) {
            try {
                Long ts = totalLog.getLong("datetime");
                Long duration = System.currentTimeMillis() - ts;
                totalLog.put("duration", duration);
                log.put("total", totalLog);
            } catch (JSONException ex) { }
        }
        jsonPerson.put("log", log);
        notifyListeners("personDetected", jsonPerson);
    }

    // Maps a face rectangle from frame coordinates into container coordinates in dp, mirrored
    // horizontally; the rectangle is scaled by the same factor that shrinks the frame's longer
    // side to 800.
    private void calculateTransformedFaceRectangle(int computedWidth, int computedHeight, int w, int h, int rotation, Rectangle rect, JSObject jsonFaceRect) {
        int x = rect.left();
        int y = rect.top();
        int rw = rect.width();
        int rh = rect.height();

        float frameWidth = w;
        float frameHeight = h;

        // A rotation of 90 or 270 swaps the frame dimensions so they match the displayed
        // orientation.
        if (rotation == 90 || rotation == 270){
            frameWidth = h;
            frameHeight = w;
        }

        // scale down frames wider or taller than 800
        float factor = 1;
        // factor scales the longer side down to 800, e.g. 1280 gives 1.6; frames up to 800 keep 1.
        if (frameWidth >= frameHeight) {
            if (frameWidth > 800)
                factor = frameWidth / 800;
        } else {
            if (frameHeight > 800)
                factor = frameHeight / 800;
        }

        // Mirrors the left edge by measuring the face's right edge from the right side of the
        // scaled frame, then scaling back up: frame width 720, factor 1.6, x 100 and rw 200 give
        // (450 − 300) × 1.6 = 240.
        float frameX = (frameWidth / factor - x - rw) * factor;

        // Ratios map frame pixels to container pixels, e.g. a container width of 1080 over a frame
        // width of 720 gives 1.5.
        float widthRatio = computedWidth / frameWidth;
        float heightRatio = computedHeight / frameHeight;

        DisplayMetrics metrics = getBridge().getActivity().getResources().getDisplayMetrics();

        // Dividing by density converts pixels to dp, e.g. 240 × 1.5 / 3 = 120.
        jsonFaceRect.put("left", (int) (frameX * widthRatio / metrics.density));
        jsonFaceRect.put("top", (int) (y * heightRatio * factor / metrics.density));
        jsonFaceRect.put("w", (int) (rw * widthRatio * factor / metrics.density));
        jsonFaceRect.put("h", (int) (rh * heightRatio * factor / metrics.density));
    }

    @Override
    public void onCameraFace(ArrayList<Person> p, int w, int h, int rotation, int computedWidth, int computedHeight, int computedTop, int computedLeft, JSObject log) {
        Log.d(TAG, "face detected");
        JSObject jsonFaces = new JSObject();
        JSObject jsonImage = new JSObject();
        JSObject jsonContainer = new JSObject();
        JSArray entries = new JSArray();

        // A null list yields an empty faces array.
        if (p != null) {
            for(Person face: p){
                JSObject jsonFace = new JSObject();
                JSObject jsonFaceRect = new JSObject();
                JSObject jsonFaceComputedRect = new JSObject();
                jsonFaceRect.put("left", face.get_rectangle().left());
                jsonFaceRect.put("top", face.get_rectangle().top());
                jsonFaceRect.put("w", face.get_rectangle().width());
                jsonFaceRect.put("h", face.get_rectangle().height());

                calculateTransformedFaceRectangle(computedWidth, computedHeight, w, h, rotation, face.get_rectangle(), jsonFaceComputedRect);

                jsonFace.put("original", jsonFaceRect);
                jsonFace.put("computed", jsonFaceComputedRect);
                entries.put(jsonFace);
            }
        }

        jsonFaces.put("faces", entries);
        jsonImage.put("w", w);
        jsonImage.put("h", h);
        jsonImage.put("rotation", rotation);
        jsonContainer.put("w", computedWidth);
        jsonContainer.put("h", computedHeight);
        jsonContainer.put("top", computedTop);
        jsonContainer.put("left", computedLeft);

        jsonFaces.put("image", jsonImage);
        jsonFaces.put("container", jsonContainer);

        // Same elapsed-time calculation as in onCameraPerson.
        JSObject totalLog = log.getJSObject("total");
        if (totalLog != null) {
            try {
                Long ts = totalLog.getLong("datetime");
                Long duration = System.currentTimeMillis() - ts;
                totalLog.put("duration", duration);
                log.put("total", totalLog);
            } catch (JSONException ex) { }
        }
        jsonFaces.put("log", log);
        notifyListeners("faceDetected", jsonFaces);
    }

    @Override
    public void onComparison(Boolean equal) {
        Log.d(TAG, "on comparison");
        JSObject ret = new JSObject();
        ret.put("equal", equal);
        notifyListeners("onComparison",ret);
    }

    @Override
    public void onBarcode(int hashCode, String barcodeContent, String barcodeType) {
        Log.d(TAG, "on barcode");
        JSObject ret = new JSObject();
        ret.put("hash", hashCode);
        ret.put("data", barcodeContent);
        ret.put("format", barcodeType);
        notifyListeners("onBarcode",ret);
    }

    @Override
    public void onModelsDownloadComplete() {
        // Raised as a window event in the web view rather than as a plugin listener event.
        bridge.triggerJSEvent("modelsDownloadComplete", "window");
    }

    // True while a camera fragment exists, whether or not its camera is open.
    private boolean hasView(final PluginCall call){
        return fragment != null;
    }

    private boolean hasCamera(final PluginCall call){
        if(!hasView(call)) return false;
        return fragment.getCamera() != null;
    }

    @PluginMethod()
    public void startRecordVideo(final PluginCall call) {
        if (!hasCamera(call)) {
            call.reject("Camera is not running");
            return;
        }

        // Fixes the directory that getFilePath uses to the app cache directory.
        VIDEO_FILE_PATH = getActivity().getCacheDir().toString() + "/";
        final String videoTmp = "videoTmp";
        final String position = call.getString("position", "front");
        Integer width = call.getInt("width", 0);
        Integer height = call.getInt("height", 0);
        Boolean withFlash = call.getBoolean("withFlash", false);
        Integer maxDuration = call.getInt("maxDuration", 0);

        // ensure single thread
        bridge.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recording starts on the UI thread with the quality fixed at 70.
                fragment.startRecord(getFilePath(videoTmp), position, width, height, 70, withFlash, maxDuration);
            }
        });

        // Resolves right after scheduling, before recording has begun; a failure to start arrives
        // later through onStartRecordVideoError on the saved call.
        call.resolve();
    }

    @PluginMethod()
    public void stopRecordVideo(final PluginCall call) {
        if (!hasCamera(call)) {
            call.reject("Camera is not running");
            return;
        }

        // Saved so onStopRecordVideo can resolve it with the file path, or onStopRecordVideoError
        // can reject it.
        saveCall(call);

        fragment.stopRecord();
    }

    // Returns the first unused name, e.g. videoTmp.mp4, then videoTmp_1.mp4 and videoTmp_2.mp4
    // when the earlier ones exist.
    private String getFilePath(String fileName) {
        int count = 1;
        String tempFileName = fileName;
        while (new File(VIDEO_FILE_PATH + tempFileName + VIDEO_FILE_EXTENSION).exists()) {
            tempFileName = fileName + "_" + count;
            count++;
        }
        return VIDEO_FILE_PATH + tempFileName + VIDEO_FILE_EXTENSION;
    }

}
