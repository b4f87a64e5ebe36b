/*
 * Describes one event with start and end date-time strings, a description, a holiday flag, an
 * attachment, a list of ids and a status string, all through plain getters and setters. Dates stay
 * as strings, so callers do any parsing and time-zone handling.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.ArrayList;

public class Event {
    private String dateTime;
    private String endDateTime;
    private String description;
    private boolean holiday;
    private Attachment attachment;
    /**
     * Holds boxed Long values; the list itself is null until set, and it may also contain null
     * entries.
     */
    private ArrayList<Long> ids;
    private String eventStatus;

    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }

    public String getEndDateTime() { return endDateTime; }
    public void setEndDateTime(String endDateTime) { this.endDateTime = endDateTime; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isHoliday() { return holiday; }
    public void setHoliday(boolean holiday) { this.holiday = holiday; }

    public Attachment getAttachment() { return attachment; }
    public void setAttachment(Attachment attachment) { this.attachment = attachment; }

    public ArrayList<Long> getIds() { return ids; }
    public void setIds(ArrayList<Long> ids) { this.ids = ids; }

    public String getEventStatus() { return eventStatus; }
    public void setEventStatus(String eventStatus) { this.eventStatus = eventStatus; }
}
