package com.rennonor.SchoolDiary.pojo;

public class MediaItem implements java.io.Serializable {
}
