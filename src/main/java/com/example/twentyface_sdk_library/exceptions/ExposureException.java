/*
 * QualityException subtype, so any handler that catches QualityException also catches it.
 */
package com.example.twentyface_sdk_library.exceptions;

public class ExposureException extends QualityException {
    public ExposureException(String errorMessage) {
        super(errorMessage);
    }
}
