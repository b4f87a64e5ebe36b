/*
 * Serializable, mutable record of one channel message: ids of the message, its channel, its thread
 * and the channels it went to, timestamps, text, type and subtype, author, status, read counts,
 * hashtags and attachments. Nested values are serialized with it, so Attachment is Serializable
 * and a non-null CreatedBy must be too for Java serialization to succeed.
 */
package com.rennonor.SchoolDiary.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ChannelMessage implements Serializable {
    private long messageId;
    private long channelId;
    /**
     * Kept alongside the single channelId; nothing here checks that the list contains it.
     */
    private List<Long> channelIds;
    /**
     * Timestamps stay as unparsed strings.
     */
    private String createdOn;
    private String updatedOn;
    private boolean sticky;
    /**
     * Gson maps the JSON key isReplyEnabled to replyEnabled; both isReplyEnabled and
     * getReplyEnabled read it.
     */
    @SerializedName("isReplyEnabled")
    private boolean replyEnabled;
    private long threadId;
    private String text;
    private String type;
    private String subType;
    private CreatedBy createdBy;
    private String channelName;
    private String status;
    /**
     * The academic year id is a string, unlike the long ids around it.
     */
    private String academicYearId;
    /**
     * A long total of reads, separate from readByMe below.
     */
    private long messageReadUsersCount;
    /**
     * An int rather than a boolean, so it may hold values other than 0 and 1; nothing here limits
     * it.
     */
    private int readByMe;
    private List<String> hashTags;
    private List<Attachment> attachments;

    public long getMessageId() { return messageId; }
    public void setMessageId(long messageId) { this.messageId = messageId; }

    public long getChannelId() { return channelId; }
    public void setChannelId(long channelId) { this.channelId = channelId; }

    public List<Long> getChannelIds() { return channelIds; }
    public void setChannelIds(List<Long> channelIds) { this.channelIds = channelIds; }

    public String getCreatedOn() { return createdOn; }
    public void setCreatedOn(String createdOn) { this.createdOn = createdOn; }

    public String getUpdatedOn() { return updatedOn; }
    public void setUpdatedOn(String updatedOn) { this.updatedOn = updatedOn; }

    /**
     * Named getSticky rather than isSticky, the only boolean here without an is accessor.
     */
    public boolean getSticky() { return sticky; }
    public void setSticky(boolean sticky) { this.sticky = sticky; }

    public boolean isReplyEnabled() { return replyEnabled; }
    public boolean getReplyEnabled() { return replyEnabled; }
    public void setReplyEnabled(boolean replyEnabled) { this.replyEnabled = replyEnabled; }

    public long getThreadId() { return threadId; }
    public void setThreadId(long threadId) { this.threadId = threadId; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getSubType() { return subType; }
    public void setSubType(String subType) { this.subType = subType; }

    public CreatedBy getCreatedBy() { return createdBy; }
    public void setCreatedBy(CreatedBy createdBy) { this.createdBy = createdBy; }

    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getAcademicYearId() { return academicYearId; }
    public void setAcademicYearId(String academicYearId) { this.academicYearId = academicYearId; }

    public long getMessageReadUsersCount() { return messageReadUsersCount; }
    public void setMessageReadUsersCount(long messageReadUsersCount) { this.messageReadUsersCount = messageReadUsersCount; }

    public int getReadByMe() { return readByMe; }
    public void setReadByMe(int readByMe) { this.readByMe = readByMe; }

    public List<String> getHashTags() { return hashTags; }
    public void setHashTags(List<String> hashTags) { this.hashTags = hashTags; }

    public List<Attachment> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }
}
