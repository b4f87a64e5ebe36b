package com.rennonor.SchoolDiary.pojo;

public class MediaGridItem implements java.io.Serializable {
}
