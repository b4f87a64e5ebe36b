/*
 * Holds one message of a wall thread as plain data: ids, thread state, text or media, delivery
 * flags, the author in CreatedBy and an attachment in Media. Every field has only a plain getter
 * and setter with no checks, so whatever a mapper or caller sets is kept as is. The class and both
 * nested types implement Serializable, so a whole message can pass through Java serialization,
 * author and attachment included.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class WallResponse implements Serializable {
    private long id;
    /**
     * Kept apart from id, and nothing here copies one into the other, so a message may carry both
     * or only one.
     */
    private long localMsgId;
    private long threadId;
    private String threadStatus;
    private String text;
    private String messageType;
    private String mediaPath;
    /**
     * The time stays a String; nothing here parses or checks its format, so any ordering by it is
     * up to the caller.
     */
    private String timestamp;
    /**
     * deliver, isRead, fail and seen are independent flags, and no setter touches another, so a
     * message can hold fail and seen together.
     */
    private boolean deliver;
    private boolean canEdit;
    private String messageStatus;
    private boolean isRead;
    private boolean fail;
    private boolean seen;
    /**
     * Nothing initialises createdBy or media, so either is null until set, and callers must check
     * before reading the author or the media type.
     */
    private CreatedBy createdBy;
    private Media media;

    /**
     * Static, so it is built and serialized without an outer WallResponse; it must stay
     * Serializable or serializing a message with an author throws NotSerializableException.
     */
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
     * Follows the same rule as CreatedBy: a message with media serializes only while this stays
     * Serializable.
     */
    public static class Media implements Serializable {
        private String stream;
        private String mimeType;

        public String getStream() { return stream; }
        public void setStream(String stream) { this.stream = stream; }

        public String getMimeType() { return mimeType; }
        public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getLocalMsgId() { return localMsgId; }
    public void setLocalMsgId(long localMsgId) { this.localMsgId = localMsgId; }

    public long getThreadId() { return threadId; }
    public void setThreadId(long threadId) { this.threadId = threadId; }

    public String getThreadStatus() { return threadStatus; }
    public void setThreadStatus(String threadStatus) { this.threadStatus = threadStatus; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }

    public String getMediaPath() { return mediaPath; }
    public void setMediaPath(String mediaPath) { this.mediaPath = mediaPath; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public boolean isDeliver() { return deliver; }
    public void setDeliver(boolean deliver) { this.deliver = deliver; }

    public boolean isCanEdit() { return canEdit; }
    public void setCanEdit(boolean canEdit) { this.canEdit = canEdit; }

    public String getMessageStatus() { return messageStatus; }
    public void setMessageStatus(String messageStatus) { this.messageStatus = messageStatus; }

    /**
     * The pair is getIsRead and setRead, so callers must use exactly these names, not isRead or
     * setIsRead.
     */
    public boolean getIsRead() { return isRead; }
    public void setRead(boolean isRead) { this.isRead = isRead; }

    public boolean isFail() { return fail; }
    public void setFail(boolean fail) { this.fail = fail; }

    public boolean isSeen() { return seen; }
    public void setSeen(boolean seen) { this.seen = seen; }

    public CreatedBy getCreatedBy() { return createdBy; }
    public void setCreatedBy(CreatedBy createdBy) { this.createdBy = createdBy; }

    public Media getMedia() { return media; }
    public void setMedia(Media media) { this.media = media; }
}
