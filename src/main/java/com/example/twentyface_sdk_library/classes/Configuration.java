package com.example.twentyface_sdk_library.classes;

/**
 * All fields are public, so callers may assign them directly. Only title and db_group have
 * setters, and both return this so calls chain, e.g. new
 * Configuration().set_title(t).set_db_group(g). The comments give each default value; nothing here
 * checks ranges or consistency between fields.
 */
public class Configuration {
    //the title of the Configuration
    public String title = "";
    //the suggested frame width
    public int stream_suggested_frame_width = -1;
    //the suggested frame height
    public int stream_suggested_frame_height = -1;
    //the suggested frames per second
    public int stream_suggested_fps = -1;
    //the video stream can be cropped by this width
    public int stream_crop_width = 0;
    //the video stream can be cropped by this height
    public int stream_crop_height = 0;
    //the video stream can be converted with this FourCC value
    public String stream_fourcc = "";
    //the video stream can be rotated by this angle
    public int stream_rotate = 0;
    //the config file used for the realsense camera
    public String realsense_configfile = "";
    //the region of interest for the auto exposure of the realsense camera
    public int[] realsense_ae_roi = {-1, -1, -1, -1};
    //the minimum face region size
    public int stream_min_face_size = 120;
    //the maximum X pose
    public double pose_checker_x_frontal_max = 45.0;
    //the maximum Y pose
    public double pose_checker_y_frontal_max = 45.0;
    //the minimum sharpness
    public float sharpness_checker_min_sharpness = 3.8f;
    //the maximum face size
    public int size_checker_max_size = Integer.MAX_VALUE;
    //the minimum quality score
    public float quality_checker_score = 0.95f;
    //the maximum exposure
    public double exposure_max = 3.0;
    //the amount of crop padding
    public int source_handler_crop_margin = 16;
    //the threshold for enrollment
    public double enroll_threshold = 0.800;
    //the threshold for recognition
    public double recognize_threshold = 0.830;
    //the amount of simultaneous loaded networks
    public int max_simultaneous_networks = 1;
    //should deep learning anti-spoofing apply?
    public boolean anti_spoof_deep_learning = false;
    //the padding factor
    public float padding_factor = 1.0f;
    //the spoof threshold
    public float spoof_threshold = 0.5f;
    //should depth camera anti-spoofing apply?
    public boolean anti_spoof_depth_camera = false;
    //the distance threshold for anti-spoofing
    public double distance_threshold = 2000.0;
    //should temporal anti-spoofing apply?
    public boolean temporal_anti_spoofing_depth = true;
    //the group identifier of the biometrics in the database
    public String db_group = "";


    //setters
    public Configuration set_title(String t){
        // Stored as given; null is not rejected.
        this.title = t;
        return this;
    }
    /**
     * db_group is stored as given; null is not rejected.
     */
    public Configuration set_db_group(String grp){
        this.db_group = grp;
        return this;
    }
};
