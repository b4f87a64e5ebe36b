/*
 * Mutable holder for one attendance type record: its id, mode, what the type is for, current and
 * initial type strings, and whether it is the default.
 */
package com.rennonor.SchoolDiary.services.models

class AttendanceTypesResponse(var id: Long,
                              var attendanceMode: String,
                              var attendanceTypeFor: String,
                              var attendanceType: String,
                              var initialAttendanceType: String,
                              var isDefault: Boolean)
