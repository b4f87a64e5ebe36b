/*
 * A class grade with an id, a name and an optional section; getDisplayText joins the name and
 * section for display.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class Grade implements Serializable {
    private long id;
    private String name;
    private String sectionName;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSectionName() { return sectionName; }
    public void setSectionName(String sectionName) { this.sectionName = sectionName; }

    public String getDisplayText() {
        // Example: name "5" with section "B" gives "5-B"; a null or empty section gives just "5".
        return sectionName == null || sectionName.isEmpty() ? name : name + "-" + sectionName;
    }
}
