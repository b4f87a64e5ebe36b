package com.rennonor.SchoolDiary.pojo;

public class CustomGallery implements java.io.Serializable {
}
