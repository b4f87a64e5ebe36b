package com.rennonor.SchoolDiary.pojo;

public class MediaHeaderItem implements java.io.Serializable {
}
