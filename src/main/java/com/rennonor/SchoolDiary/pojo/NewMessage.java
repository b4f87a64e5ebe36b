/*
 * Message being built for sending: callers fill text, type, schedule, recipients, tags, media,
 * sender and flags through setters. Many fields have a setter but no getter, so their values can
 * be read back only by reflection; timestamp, createdBy, recipients, tags, delivered, category and
 * channelMessageId are among them.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.ArrayList;

public class NewMessage {
    private String timestamp;
    private Wall.CreatedBy createdBy;
    private String messageType;
    private Schedule schedule;
    /**
     * The setters store the caller's arrays by reference, so editing an array after setRecipients
     * or setTags changes what this message holds.
     */
    private long[] recipients;
    private long[] tags;
    private ArrayList<Media> media;
    private String text;
    private boolean delivered;
    private String category;
    private long channelMessageId;

    /**
     * Carries only deliverOn, unlike Wall.Schedule, which also has an end date and a trigger
     * location.
     */
    public static class Schedule {
        private String deliverOn;

        public String getDeliverOn() { return deliverOn; }
        public void setDeliverOn(String deliverOn) { this.deliverOn = deliverOn; }
    }

    /**
     * Attachment entry whose stream and mimeType can be set but not read back; only key has a
     * getter.
     */
    public static class Media {
        private String stream;
        private String key;
        private String mimeType;

        public void setStream(String stream) { this.stream = stream; }

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }

        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setCreatedBy(Wall.CreatedBy createdBy) { this.createdBy = createdBy; }

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }

    public Schedule getSchedule() { return schedule; }
    public void setSchedule(Schedule schedule) { this.schedule = schedule; }

    public void setRecipients(long[] recipients) { this.recipients = recipients; }
    public void setTags(long[] tags) { this.tags = tags; }

    public ArrayList<Media> getMedia() { return media; }
    public void setMedia(ArrayList<Media> media) { this.media = media; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public void setDelivered(boolean delivered) { this.delivered = delivered; }
    public void setCategory(String category) { this.category = category; }
    public void setChannelMessageId(long channelMessageId) { this.channelMessageId = channelMessageId; }
}
