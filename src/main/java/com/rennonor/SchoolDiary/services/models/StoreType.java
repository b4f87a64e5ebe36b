package com.rennonor.SchoolDiary.services.models;

public class StoreType implements java.io.Serializable {
}
