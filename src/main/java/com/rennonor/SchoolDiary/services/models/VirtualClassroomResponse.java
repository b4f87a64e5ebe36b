package com.rennonor.SchoolDiary.services.models;

public class VirtualClassroomResponse implements java.io.Serializable {
}
