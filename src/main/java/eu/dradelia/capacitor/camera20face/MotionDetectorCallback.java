package eu.dradelia.capacitor.camera20face;

import com.example.twentyface_sdk_library.classes.Person;
import com.getcapacitor.JSObject;

import java.util.ArrayList;

/**
 * Receives detection results. MotionDetector calls only onFaceDetected, on its handler's thread.
 */
public interface MotionDetectorCallback {

    void onComparison(Boolean face);

    /**
     * From MotionDetector, detectedRects always holds exactly one Person, and jsObject is empty.
     */
    void onFaceDetected(ArrayList<Person> detectedRects, int cameraCommittedWidth, int cameraCommittedHeight, int degrees, int containerWidth, int containerHeight, int containerTop, int containerLeft, JSObject jsObject);

    void onBarcodeDetected(int code, String barcode, String type);

    void onPersonDetected(Person person, int cameraCommittedWidth, int cameraCommittedHeight, int degrees, int containerWidth, int containerHeight, int containerTop, int containerLeft, int position, JSObject jsObject);

    void onTooDark();
}
