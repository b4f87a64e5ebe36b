package com.rennonor.SchoolDiary.services.models;

public class AtomAppConfigResponse implements java.io.Serializable {
}
