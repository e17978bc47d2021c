/*
 * Holds one face detection: an integer id, a score, the bounding Rectangle and the Landmarks. All
 * are fixed by the constructor and read through getters.
 */
package com.example.twentyface_sdk_library.classes;

public class Detection {
    private int id;
    private float score;
    private Rectangle rect;
    private Landmarks landmarks;
    public Detection(int id, float score, Rectangle rect, Landmarks landmarks) {
        this.id = id;
        this.score = score;
        this.rect = rect;
        this.landmarks = landmarks;
    }
    public int get_id() { return this.id; }
    public float get_score() {return this.score; }
    public Rectangle get_rectangle(){ return this.rect; }
    public Landmarks get_landmarks() {return this.landmarks;}
};
