/*
 * Serializable wall message: ids, thread, author, timestamp, schedule, read, owned, delivered and
 * deleted flags, text, media keys and path, tag name, broadcast id, thread status, recipients and
 * status. The nested CreatedBy, Schedule with its TriggerLocation, and MediaKeys are Serializable
 * too, and NewMessage reuses CreatedBy as its sender type. Wall does not override equals, so two
 * instances with the same id are still different objects in a list or set.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Wall implements Serializable {
    /**
     * A Wall whose id was never set reads 0, so id alone cannot tell such messages apart; localId
     * is a separate string that may be null.
     */
    private long id;
    private String localId;
    private long threadId;
    private CreatedBy createdBy;
    private String timestamp;
    private Schedule schedule;
    /**
     * The four flags are primitive booleans defaulting to false, so an object built without them
     * reads as unread, not owned, undelivered and not deleted.
     */
    private boolean read;
    private boolean owned;
    private boolean delivered;
    private String messageType;
    private String text;
    private ArrayList<MediaKeys> mediaKeys;
    private String mediaPath;
    private String tagName;
    private long broadcastId;
    private String threadStatus;
    /**
     * Recipients are MyContact objects, which compare by id only, so contains or remove on this
     * list matches any contact with the same id whatever its other fields.
     */
    private ArrayList<MyContact> recipients;
    private String status;
    private boolean deleted;

    public static class CreatedBy implements Serializable {
        private long id;
        private String firstName;
        private String lastName;
        private String imageUrl;
        private String role;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }

        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }

        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

        public String getRole() { return role; }
        public void setRole(String role) { this.role = role; }
    }

    /**
     * Holds deliverOn plus an end date and an optional trigger location; NewMessage.Schedule is a
     * separate class with deliverOn alone, so values must be copied field by field between them.
     */
    public static class Schedule implements Serializable {
        private String deliverOn;
        private String endDate;
        private TriggerLocation triggerLocation;

        public static class TriggerLocation implements Serializable {
            /**
             * Coordinates are kept as strings; Double.parseDouble turns them into numbers and
             * throws on null or malformed text.
             */
            private String latitude;
            private String longitude;

            public String getLatitude() { return latitude; }
            public void setLatitude(String latitude) { this.latitude = latitude; }

            public String getLongitude() { return longitude; }
            public void setLongitude(String longitude) { this.longitude = longitude; }
        }

        public String getDeliverOn() { return deliverOn; }
        public void setDeliverOn(String deliverOn) { this.deliverOn = deliverOn; }

        public String getEndDate() { return endDate; }
        public void setEndDate(String endDate) { this.endDate = endDate; }

        public TriggerLocation getTriggerLocation() { return triggerLocation; }
        public void setTriggerLocation(TriggerLocation triggerLocation) { this.triggerLocation = triggerLocation; }
    }

    /**
     * Pairs a media key with a path string; the message also has its own mediaPath field, which
     * nothing here keeps in step with this list.
     */
    public static class MediaKeys implements Serializable {
        private String key;
        private String path;

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }

        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }

    public long getThreadId() { return threadId; }
    public void setThreadId(long threadId) { this.threadId = threadId; }

    public CreatedBy getCreatedBy() { return createdBy; }
    public void setCreatedBy(CreatedBy createdBy) { this.createdBy = createdBy; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public Schedule getSchedule() { return schedule; }
    public void setSchedule(Schedule schedule) { this.schedule = schedule; }

    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }

    public boolean isOwned() { return owned; }
    public void setOwned(boolean owned) { this.owned = owned; }

    public boolean isDelivered() { return delivered; }
    public void setDelivered(boolean delivered) { this.delivered = delivered; }

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public ArrayList<MediaKeys> getMediaKeys() { return mediaKeys; }
    public void setMediaKeys(ArrayList<MediaKeys> mediaKeys) { this.mediaKeys = mediaKeys; }

    public String getMediaPath() { return mediaPath; }
    public void setMediaPath(String mediaPath) { this.mediaPath = mediaPath; }

    public String getTagName() { return tagName; }
    public void setTagName(String tagName) { this.tagName = tagName; }

    public long getBroadcastId() { return broadcastId; }
    public void setBroadcastId(long broadcastId) { this.broadcastId = broadcastId; }

    public String getThreadStatus() { return threadStatus; }
    public void setThreadStatus(String threadStatus) { this.threadStatus = threadStatus; }

    public ArrayList<MyContact> getRecipients() { return recipients; }
    public void setRecipients(ArrayList<MyContact> recipients) { this.recipients = recipients; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
}
