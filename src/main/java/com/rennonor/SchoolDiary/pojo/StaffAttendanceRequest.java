/*
 * Write-only staff attendance payload: user id, mode, date-time string and attendance type id. No
 * getters exist, so its values can be read only by reflection.
 */
package com.rennonor.SchoolDiary.pojo;

public class StaffAttendanceRequest {
    private long userId;
    private String mode;
    private String dateTime;
    private long attendanceTypeId;

    public void setUserId(long userId) { this.userId = userId; }
    public void setMode(String mode) { this.mode = mode; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    public void setAttendanceTypeId(long attendanceTypeId) { this.attendanceTypeId = attendanceTypeId; }
}
