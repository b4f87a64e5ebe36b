/*
 * Describes one media file: an int id, a storage path and a URL, a timestamp, a type string, a
 * file name, and one linked contact or a list of them. getFileName falls back to the last part of
 * mediaPath when no name was given. contacts has a setter but no getter. The nested Contact holds
 * a first and last name and is Serializable, so it travels with the media.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaDetails implements Serializable {
    private int id;
    private String mediaPath;
    private String mediaUrl;
    private String timestamp;
    private String type;
    private String fileName;
    /**
     * contact holds one person and contacts holds a list; the two are stored separately and never
     * merged.
     */
    private Contact contact;
    private ArrayList<Contact> contacts;

    public static class Contact implements Serializable {
        private String firstName;
        private String lastName;

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }

        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getMediaPath() { return mediaPath; }
    public void setMediaPath(String mediaPath) { this.mediaPath = mediaPath; }

    public String getMediaUrl() { return mediaUrl; }
    public void setMediaUrl(String mediaUrl) { this.mediaUrl = mediaUrl; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /** The name given, or else the name of the file at mediaPath (chat media carry only the path). */
    public String getFileName() { return fileName != null || mediaPath == null ? fileName : new java.io.File(mediaPath).getName(); }
    /**
     * Setting a non-null name stops the fallback to the path. With both the name and mediaPath
     * null, getFileName returns null.
     */
    public void setFileName(String fileName) { this.fileName = fileName; }

    public Contact getContact() { return contact; }
    public void setContact(Contact contact) { this.contact = contact; }

    public void setContacts(ArrayList<Contact> contacts) { this.contacts = contacts; }
}
