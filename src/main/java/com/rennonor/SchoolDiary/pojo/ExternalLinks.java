/*
 * One external link entry: an id, the link string and a description, each with a getter and
 * setter; it is Serializable, so it can be passed whole.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class ExternalLinks implements Serializable {
    private long id;
    private String link;
    private String description;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
