/*
 * Captures the single reply that a Flutter method-call handler gives, so a test can read the
 * outcome and value afterwards.
 */
package com.rennonor.SchoolDiary;

import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side of a method call: records the one reply the handler gives. */
public final class RecordingResult implements MethodChannel.Result {

    public static final String NOT_IMPLEMENTED = "notImplemented";

    private String outcome;
    private Object value;

    /**
     * Synchronized, so a reply given on another thread is visible to the test thread. A second
     * reply overwrites the first.
     */
    @Override
    public synchronized void success(Object result) {
        outcome = "success";
        value = result;
    }

    @Override
    public synchronized void notImplemented() {
        outcome = NOT_IMPLEMENTED;
    }

    /** "success", NOT_IMPLEMENTED, or null while unanswered. */
    public synchronized String getOutcome() {
        return outcome;
    }

    public synchronized Object getValue() {
        return value;
    }
}
