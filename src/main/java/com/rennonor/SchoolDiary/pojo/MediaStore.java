/*
 * One stored media URL with a cover flag and a selection flag, both false until set; it is
 * Serializable, so it can be passed whole.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class MediaStore implements Serializable {
    private String url;
    private boolean isCover;
    private boolean selected;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public boolean isCover() { return isCover; }
    public void setCover(boolean isCover) { this.isCover = isCover; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
