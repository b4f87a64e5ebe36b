/*
 * Read-only push payload holding a message id and notification text; nothing here assigns them.
 */
package com.rennonor.SchoolDiary.pojo;

public class PushDetails {
    private long messageId;
    private String notificationText;

    public long getMessageId() { return messageId; }
    public String getNotificationText() { return notificationText; }
}
