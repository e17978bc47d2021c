/*
 * QualityException subtype; catching QualityException or TwentyFaceException also catches it.
 */
package com.example.twentyface_sdk_library.exceptions;

public class SizeException extends QualityException {
    public SizeException(String errorMessage) {
        super(errorMessage);
    }
}
