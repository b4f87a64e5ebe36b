/*
 * Immutable pair of a response code and a body string, fixed at construction and exposed only
 * through getters.
 */
package com.rennonor.SchoolDiary.pojo;

public class ResponseData {
    private final int responseCode;
    private final String response;

    public ResponseData(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
