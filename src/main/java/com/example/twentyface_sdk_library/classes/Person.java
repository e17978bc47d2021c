/*
 * Holds the recognition result for one face: uuid, confidence, distance, box, a Status and a
 * SpoofResult. The constructor takes the status as an int and turns it into an enum value by
 * position.
 */
package com.example.twentyface_sdk_library.classes;

import java.util.ArrayList;

public class Person {
    private String uuid;
    private int confidence;
    private float recognition_distance;
    private Rectangle rectangle;
    private Status status;
    private SpoofResult spoofresult;

    /**
     * Lists the Status constants in declaration order, so a list index selects a constant.
     */
    private static final ArrayList<Status> STATUSES = new ArrayList<Status>() {{
        for (Status type : Status.values()) add(type);
    }};

    /**
     * The int mapping follows this order, so reordering or inserting constants changes which
     * status each int means.
     */
    public enum Status { recognized, sharpness, size, score, pose, position, nomatch, undefined, exposure }
    public Person(String uuid,
                  int confidence,
                  float recognition_distance,
                  Rectangle rectangle,
                  int status,
                  SpoofResult sr) {
        this.uuid = uuid;
        this.confidence = confidence;
        this.recognition_distance = recognition_distance;
        this.rectangle = rectangle;
        // For example, 0 gives recognized and 8 gives exposure; any index outside 0..8 throws
        // IndexOutOfBoundsException.
        this.status = STATUSES.get(status);
        this.spoofresult = sr;
    }

    public String get_uuid() {
        return this.uuid;
    }
    public int get_confidence(){
        return this.confidence;
    }
    public float get_recognition_distance(){
        return this.recognition_distance;
    }
    public Rectangle get_rectangle(){
        return this.rectangle;
    }
    public Status get_status(){
        return this.status;
    }
    public SpoofResult get_spoof_result(){ return this.spoofresult; }
};
