/*
 * Holds the anti-spoofing outcome for a face: spoofed, too-far and looking-at-camera flags, the
 * method used, and whether a result was set. The constructor takes the method as an int and turns
 * it into an enum value by position.
 */
package com.example.twentyface_sdk_library.classes;

import java.util.ArrayList;

public class SpoofResult {
    private boolean spoofed;
    private boolean too_far;
    private boolean looking_at_camera;
    private AntiSpoofMethod anti_spoof_method;
    private boolean spoofresult_set;
    private static final ArrayList<AntiSpoofMethod> METHODS = new ArrayList<AntiSpoofMethod>() {{
        for (AntiSpoofMethod type : AntiSpoofMethod.values()) add(type);
    }};

    /**
     * The int passed to the constructor is mapped by this order: 0 is depth and 1 is deeplearning.
     */
    public enum AntiSpoofMethod { depth, deeplearning }
    public SpoofResult(boolean spoofed,
                       boolean too_far,
                       boolean looking_at_camera,
                       int anti_spoof_method,
                       boolean spoofresult_set) {
        this.spoofed = spoofed;
        this.too_far = too_far;
        this.looking_at_camera = looking_at_camera;

        // Any index other than 0 or 1 throws IndexOutOfBoundsException, even when spoofresult_set
        // is false.
        this.anti_spoof_method = METHODS.get(anti_spoof_method);
        this.spoofresult_set = spoofresult_set;
    }

    public boolean has_result() { return this.spoofresult_set; }
    public boolean is_spoofed(){ return this.spoofed; }
    public boolean is_too_far(){
        return this.too_far;
    }
    public boolean is_looking_at_camera(){
        return this.looking_at_camera;
    }
    public AntiSpoofMethod get_anti_spoof_method(){
        return this.anti_spoof_method;
    }
};
