/*
 * Holds a storage path, a directory name and a selected flag for one gallery entry, each with a
 * getter and setter.
 */
package com.rennonor.SchoolDiary.pojo;

public class CustomGallery {
    private String sdcardPath;
    private String directoryName;
    /**
     * Starts false, so an entry is unselected until setSeleted(true) is called.
     */
    private boolean seleted;

    public String getSdcardPath() { return sdcardPath; }
    public void setSdcardPath(String sdcardPath) { this.sdcardPath = sdcardPath; }

    public String getDirectoryName() { return directoryName; }
    public void setDirectoryName(String directoryName) { this.directoryName = directoryName; }

    public boolean isSeleted() { return seleted; }
    public void setSeleted(boolean seleted) { this.seleted = seleted; }
}
