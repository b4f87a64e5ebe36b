/*
 * Mutable pairing of a profile id with an image path string; id reads 0 until set.
 */
package com.rennonor.SchoolDiary.pojo;

public class ProfileData {
    private long id;
    private String imagePath;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
}
