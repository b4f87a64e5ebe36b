/*
 * Mutable notification record: an id, text, type and timestamp strings, plus newerThanId and
 * olderThanId, each set independently of the others.
 */
package com.rennonor.SchoolDiary.pojo;

public class Notifications {
    private long id;
    private String text;
    private String type;
    private String timestamp;
    /**
     * All three ids are primitive longs, so an unset value reads as 0 rather than null.
     */
    private long newerThanId;
    private long olderThanId;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public long getNewerThanId() { return newerThanId; }
    public void setNewerThanId(long newerThanId) { this.newerThanId = newerThanId; }

    public long getOlderThanId() { return olderThanId; }
    public void setOlderThanId(long olderThanId) { this.olderThanId = olderThanId; }
}
