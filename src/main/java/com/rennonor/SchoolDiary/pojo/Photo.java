/*
 * Serializable image payload made of a stream string and a MIME type, settable but with no
 * getters.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class Photo implements Serializable {
    private String stream;
    private String mimeType;

    public void setStream(String stream) { this.stream = stream; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
