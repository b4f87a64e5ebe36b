package com.rennonor.SchoolDiary.pojo;

public class LibrarySearchBook implements java.io.Serializable {
}
