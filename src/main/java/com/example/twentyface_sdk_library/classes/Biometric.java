/*
 * Holds one face-vector record: an identifier, the vector, a model version, creation and update
 * times, and a group. Values are set only by the constructors and read back by getters, with no
 * setters.
 */
package com.example.twentyface_sdk_library.classes;

public class Biometric {
    private String uuid;
    private float[] face_vector;
    private String model_version;
    private long created_at;
    private long updated_at;
    private String group_id;

    public Biometric(String uuid, float[] face_vector, String model_version, long created_at, long updated_at, String group_id) {
        this.uuid = uuid;
        // Only the array reference is stored, so later changes to the caller's array show through
        // get_face_vector.
        this.face_vector = face_vector;
        this.model_version = model_version;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.group_id = group_id;
    }
    public Biometric(String uuid, float[] face_vector, String model_version, long created_at, long updated_at) {
        this.uuid = uuid;
        this.face_vector = face_vector;
        this.model_version = model_version;
        this.created_at = created_at;
        this.updated_at = updated_at;
        // With no group given, group_id is the empty string rather than null.
        this.group_id = "";
    }

    public String get_uuid() { return this.uuid; }
    public float[] get_face_vector() { return this.face_vector; }
    public String get_model_version() { return this.model_version; }
    public long get_created_at() { return this.created_at; }
    public long get_updated_at() { return this.updated_at; }
    public String get_group_id() { return this.group_id; }
};
