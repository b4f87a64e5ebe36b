package com.rennonor.SchoolDiary.services.models;

public class ObservationEntryIsCompletedRequest implements java.io.Serializable {
}
