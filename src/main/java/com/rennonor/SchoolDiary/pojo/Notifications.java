package com.rennonor.SchoolDiary.pojo;

public class Notifications {
    private long id;
    private String text;
    private String type;
    private String timestamp;
    private long newerThanId;
    private long olderThanId;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public long getNewerThanId() {
        return newerThanId;
    }

    public long getOlderThanId() {
        return olderThanId;
    }
}
