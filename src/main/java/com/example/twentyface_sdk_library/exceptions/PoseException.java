/*
 * QualityException subtype, caught by any handler written for QualityException or
 * TwentyFaceException.
 */
package com.example.twentyface_sdk_library.exceptions;

public class PoseException extends QualityException {
    public PoseException(String errorMessage) {
        super(errorMessage);
    }
}
