/*
 * Immutable wrapper around one failure text, set at construction and read back through getMessage;
 * the text may be null.
 */
package com.rennonor.SchoolDiary.util;

/**
 * Returned by background tasks in place of a response body, so onPostExecute can tell a failure
 * text from a server answer.
 */
public class ErrorMessages {
    private final String message;

    public ErrorMessages(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
