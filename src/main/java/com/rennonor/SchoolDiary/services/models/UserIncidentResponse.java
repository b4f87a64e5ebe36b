package com.rennonor.SchoolDiary.services.models;

public class UserIncidentResponse implements java.io.Serializable {
}
