/*
 * Read-only holder of a message id and its thread id; no setter or constructor assigns either.
 */
package com.rennonor.SchoolDiary.pojo;

public class MessageResponse {
    private long messageId;
    private long threadId;

    public long getMessageId() { return messageId; }
    public long getThreadId() { return threadId; }
}
