/*
 * Five facial points as public Point fields; each starts null until assigned.
 */
package com.example.twentyface_sdk_library.classes;

public class Landmarks {
    public Point left_eye;
    public Point right_eye;
    public Point nose;
    public Point left_mouth_corner;
    public Point right_mouth_corner;

}
