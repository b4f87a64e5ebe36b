/*
 * Carries one daycare field value under its key, along with a display name, group and header
 * links, an optional media reference and a hidden flag. getField and getMediaField build entries
 * for sending. Each sets the key, either a text value or a media reference, and a UTC timestamp
 * from toServerTime, and leaves every other field at its default.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FieldEntry implements Serializable {
    private String key;
    private String keyName;
    private String value;
    private int correlationId;
    /**
     * A short, so it holds only values from -32768 to 32767, whereas correlationId is a full int.
     */
    private short groupReferenceId;
    private String timestamp;
    private String headerKey;
    private long groupId;
    private DaycareMediaRequest media;
    /**
     * A boxed Boolean, so null, meaning the flag was never given, stays distinct from false.
     */
    private Boolean isHidden;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getKeyName() { return keyName; }
    public void setKeyName(String keyName) { this.keyName = keyName; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public int getCorrelationId() { return correlationId; }
    public void setCorrelationId(int correlationId) { this.correlationId = correlationId; }

    public short getGroupReferenceId() { return groupReferenceId; }
    public void setGroupReferenceId(short groupReferenceId) { this.groupReferenceId = groupReferenceId; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public String getHeaderKey() { return headerKey; }
    public void setHeaderKey(String headerKey) { this.headerKey = headerKey; }

    public long getGroupId() { return groupId; }
    public void setGroupId(long groupId) { this.groupId = groupId; }

    public DaycareMediaRequest getMedia() { return media; }
    public void setMedia(DaycareMediaRequest media) { this.media = media; }

    public Boolean getIsHidden() { return isHidden; }
    public void setIsHidden(Boolean isHidden) { this.isHidden = isHidden; }

    /**
     * Only key, value and timestamp are set; groupId stays 0, and media, keyName and headerKey
     * stay null.
     */
    public static FieldEntry getField(String key, String value, long childId, Calendar date) {
        FieldEntry entry = new FieldEntry();
        entry.key = key;
        entry.value = value;
        entry.timestamp = toServerTime(date);
        return entry;
    }

    /**
     * Like getField, but stores the media reference instead of a text value, so value stays null.
     */
    public static FieldEntry getMediaField(String key, long childId, Calendar date, DaycareMediaRequest media) {
        FieldEntry entry = new FieldEntry();
        entry.key = key;
        entry.media = media;
        entry.timestamp = toServerTime(date);
        return entry;
    }

    /**
     * A null date throws NullPointerException when date.getTime() is called.
     */
    private static String toServerTime(Calendar date) {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. Locale.US keeps the digits ASCII. The literal 'Z' is only
        // correct because the zone is set to UTC next.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Converts to UTC: a Calendar at 10:30:00 in a UTC+05:30 zone formats with the time part
        // T05:00:00Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date.getTime());
    }
}
