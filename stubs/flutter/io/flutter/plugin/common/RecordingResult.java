// Part of the Flutter embedding stand-in (not a Flutter class): a MethodChannel.Result that records the one
// reply a handler gives (success, error or notImplemented), for a caller playing the Dart side.
package io.flutter.plugin.common;

public final class RecordingResult implements MethodChannel.Result {

    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String NOT_IMPLEMENTED = "notImplemented";

    private String outcome;
    private Object value;
    private String errorCode;
    private String errorMessage;
    private Object errorDetails;

    @Override
    public synchronized void success(Object result) {
        answer(SUCCESS);
        value = result;
    }

    @Override
    public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
        answer(ERROR);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public synchronized void notImplemented() {
        answer(NOT_IMPLEMENTED);
    }

    private void answer(String kind) {
        // As in Flutter, a call can be answered only once.
        if (outcome != null) {
            throw new IllegalStateException("Reply already submitted");
        }
        outcome = kind;
    }

    /** SUCCESS, ERROR, NOT_IMPLEMENTED, or null while unanswered. */
    public synchronized String getOutcome() {
        return outcome;
    }

    public synchronized Object getValue() {
        return value;
    }

    public synchronized String getErrorCode() {
        return errorCode;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }

    public synchronized Object getErrorDetails() {
        return errorDetails;
    }
}
