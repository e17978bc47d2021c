/*
 * QualityException subtype, so a handler for QualityException also handles it.
 */
package com.example.twentyface_sdk_library.exceptions;

public class SharpnessException extends QualityException {
    public SharpnessException(String errorMessage) {
        super(errorMessage);
    }
}
