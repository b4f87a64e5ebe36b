package com.rennonor.SchoolDiary.pojo;

public class EYFSEntry implements java.io.Serializable {
}
