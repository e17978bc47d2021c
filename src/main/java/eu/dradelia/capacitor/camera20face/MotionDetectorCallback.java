/*
 * Listener contract for camera detection results. MotionDetector calls only onFaceDetected,
 * posting it through its Handler so it runs on the looper thread that created the detector, and
 * the sizes it passes are read when the post runs.
 */
package eu.dradelia.capacitor.camera20face;

import com.example.twentyface_sdk_library.classes.Person;
import com.getcapacitor.JSObject;

import java.util.ArrayList;

public interface MotionDetectorCallback {

    /**
     * equal is a boxed Boolean, so it may be null, and unboxing it without a check would throw.
     */
    void onComparison(Boolean equal);

    /**
     * From MotionDetector, detectedRects always holds exactly one Person, and log is empty.
     */
    void onFaceDetected(ArrayList<Person> detectedRects, int cameraCommittedWidth, int cameraCommittedHeight, int degrees, int containerWidth, int containerHeight, int containerTop, int containerLeft, JSObject log);

    void onBarcodeDetected(int code, String barcode, String type);

    void onPersonDetected(Person person, int cameraCommittedWidth, int cameraCommittedHeight, int degrees, int containerWidth, int containerHeight, int containerTop, int containerLeft, int personRecognitions, JSObject log);

    void onTooDark();
}
