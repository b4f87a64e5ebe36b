package com.rennonor.SchoolDiary.pojo;

public class MediaDetails implements java.io.Serializable {
}
