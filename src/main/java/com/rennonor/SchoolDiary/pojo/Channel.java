/*
 * Mutable state of one channel: id, name, type, write permission, four unread counters, vcUrl and
 * wbUrl, a vcLastNVideoUsers count, and pinned and enableVC flags. Every setter stores its value
 * as given, with no range or null checks.
 */
package com.rennonor.SchoolDiary.pojo;

public class Channel {
    private long channelId;
    private String name;
    private String type;
    private boolean canWrite;
    /**
     * The overall count and the three per-kind counts are separate fields; nothing here adds the
     * kinds into the total or keeps them in step.
     */
    private int unreadMessagesCount;
    private int unreadNewsMessagesCount;
    private int unreadAlertMessagesCount;
    private int unreadHomeworkMessagesCount;
    private String vcUrl;
    private String wbUrl;
    private int vcLastNVideoUsers;
    /**
     * Without a SerializedName, a JSON mapper keyed on field names uses isPinned as the key; the
     * accessors are isPinned and setPinned.
     */
    private boolean isPinned;
    /**
     * A separate flag from vcUrl; setting a URL does not turn it on.
     */
    private boolean enableVC;

    public long getChannelId() { return channelId; }
    public void setChannelId(long channelId) { this.channelId = channelId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public boolean isCanWrite() { return canWrite; }
    public void setCanWrite(boolean canWrite) { this.canWrite = canWrite; }

    public int getUnreadMessagesCount() { return unreadMessagesCount; }
    public void setUnreadMessagesCount(int unreadMessagesCount) { this.unreadMessagesCount = unreadMessagesCount; }

    public int getUnreadNewsMessagesCount() { return unreadNewsMessagesCount; }
    public void setUnreadNewsMessagesCount(int unreadNewsMessagesCount) { this.unreadNewsMessagesCount = unreadNewsMessagesCount; }

    public int getUnreadAlertMessagesCount() { return unreadAlertMessagesCount; }
    public void setUnreadAlertMessagesCount(int unreadAlertMessagesCount) { this.unreadAlertMessagesCount = unreadAlertMessagesCount; }

    public int getUnreadHomeworkMessagesCount() { return unreadHomeworkMessagesCount; }
    public void setUnreadHomeworkMessagesCount(int unreadHomeworkMessagesCount) { this.unreadHomeworkMessagesCount = unreadHomeworkMessagesCount; }

    public String getVcUrl() { return vcUrl; }
    public void setVcUrl(String vcUrl) { this.vcUrl = vcUrl; }

    public String getWbUrl() { return wbUrl; }
    public void setWbUrl(String wbUrl) { this.wbUrl = wbUrl; }

    public int getVcLastNVideoUsers() { return vcLastNVideoUsers; }
    public void setVcLastNVideoUsers(int vcLastNVideoUsers) { this.vcLastNVideoUsers = vcLastNVideoUsers; }

    public boolean isPinned() { return isPinned; }
    public void setPinned(boolean isPinned) { this.isPinned = isPinned; }

    public boolean isEnableVC() { return enableVC; }
    public void setEnableVC(boolean enableVC) { this.enableVC = enableVC; }
}
