/*
 * A date header row of the media grid; it holds fixed header text and reports item type 0.
 */
package com.rennonor.SchoolDiary.pojo;

public class MediaHeaderItem extends MediaItem {
    private final String header;

    public MediaHeaderItem(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
