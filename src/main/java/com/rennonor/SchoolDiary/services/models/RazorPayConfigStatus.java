package com.rennonor.SchoolDiary.services.models;

public class RazorPayConfigStatus implements java.io.Serializable {
}
