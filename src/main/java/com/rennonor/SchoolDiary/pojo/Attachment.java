/*
 * Serializable holder for one file attached to an event or message: its id, file name, MIME type,
 * the URLs of the file and its thumbnail, and a stream string. Every field has a plain getter and
 * setter with no checks, so any of them may be null.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class Attachment implements Serializable {
    private long attachmentId;
    private String fileName;
    private String mimeType;
    private String url;
    private String thumbUrl;
    private String stream;

    public long getAttachmentId() { return attachmentId; }
    public void setAttachmentId(long attachmentId) { this.attachmentId = attachmentId; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getThumbUrl() { return thumbUrl; }
    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }

    public String getStream() { return stream; }
    public void setStream(String stream) { this.stream = stream; }
}
