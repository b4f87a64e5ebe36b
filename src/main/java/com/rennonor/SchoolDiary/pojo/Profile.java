/*
 * Mutable user-profile record combining an id, a Photo and four device strings: OS version, token,
 * type and unique id.
 */
package com.rennonor.SchoolDiary.pojo;

public class Profile {
    private long id;
    /**
     * Photo has no getters, so code holding a Profile can attach an image but cannot read its
     * stream back; Profile itself does not implement Serializable even though Photo does.
     */
    private Photo photo;
    private String deviceOsVersion;
    private String deviceToken;
    private String deviceType;
    private String deviceUniqueId;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public Photo getPhoto() { return photo; }
    public void setPhoto(Photo photo) { this.photo = photo; }

    public String getDeviceOsVersion() { return deviceOsVersion; }
    public void setDeviceOsVersion(String deviceOsVersion) { this.deviceOsVersion = deviceOsVersion; }

    public String getDeviceToken() { return deviceToken; }
    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }

    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

    public String getDeviceUniqueId() { return deviceUniqueId; }
    public void setDeviceUniqueId(String deviceUniqueId) { this.deviceUniqueId = deviceUniqueId; }
}
