package com.rennonor.SchoolDiary.pojo;

public class Profile {
    private long id;
    private Photo photo;
    private String deviceOsVersion;
    private String deviceToken;
    private String deviceType;
    private String deviceUniqueId;

    public void setId(long id) {
        this.id = id;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }
}
