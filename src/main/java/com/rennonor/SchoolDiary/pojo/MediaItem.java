package com.rennonor.SchoolDiary.pojo;

/**
 * A row of the media grid: a date header (item type 0) or a media cell (item type 1).
 */
public abstract class MediaItem {
    public abstract int getItemType();
}
