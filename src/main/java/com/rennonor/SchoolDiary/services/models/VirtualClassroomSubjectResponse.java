package com.rennonor.SchoolDiary.services.models;

public class VirtualClassroomSubjectResponse implements java.io.Serializable {
}
