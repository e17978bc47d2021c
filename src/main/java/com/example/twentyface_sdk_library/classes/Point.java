package com.example.twentyface_sdk_library.classes;

/**
 * A point in image pixels, as Landmarks holds them.
 */
public class Point {
    public int x;
    public int y;
}
