package com.rennonor.SchoolDiary.pojo;

public class MediaStore implements java.io.Serializable {
}
