/*
 * Describes one tile of the home menu: an id, a title, a drawable icon, a color string, a key, and
 * notification text with a count, all through getters and setters. It holds an Android Drawable
 * and is not Serializable, so it cannot be passed through Java serialization.
 */
package com.rennonor.SchoolDiary.pojo;

import android.graphics.drawable.Drawable;

public class HomeMenu {
    private int menuId;
    private String title;
    private Drawable icon;
    private String color;
    private String key;
    private String notification;
    /**
     * The count is a string, so it is shown as given and never checked to be a number.
     */
    private String notificationCount;

    public int getMenuId() { return menuId; }
    public void setMenuId(int menuId) { this.menuId = menuId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }

    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getNotification() { return notification; }
    public void setNotification(String notification) { this.notification = notification; }

    public String getNotificationCount() { return notificationCount; }
    public void setNotificationCount(String notificationCount) { this.notificationCount = notificationCount; }
}
