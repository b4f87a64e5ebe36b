package com.rennonor.SchoolDiary.services.models;

public class AtomConfigNoteResponse implements java.io.Serializable {
}
