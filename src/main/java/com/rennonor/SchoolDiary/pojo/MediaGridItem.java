/*
 * A media cell of the grid: it keeps a date string and its MediaDetails, both fixed at
 * construction.
 */
package com.rennonor.SchoolDiary.pojo;

public class MediaGridItem extends MediaItem {
    private final String date;
    private final MediaDetails mediaDetails;

    public MediaGridItem(String date, MediaDetails mediaDetails) {
        this.date = date;
        this.mediaDetails = mediaDetails;
    }

    public String getDate() {
        return date;
    }

    public MediaDetails getMediaDetails() {
        return mediaDetails;
    }

    @Override
    public int getItemType() {
        // 1 marks a media cell, telling it apart from header rows, which report 0.
        return 1;
    }
}
