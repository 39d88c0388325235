package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's (4.x) error details of a failed call.
 */
public class LineApiError {
    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
