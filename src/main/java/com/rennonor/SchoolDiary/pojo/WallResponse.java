package com.rennonor.SchoolDiary.pojo;

public class WallResponse implements java.io.Serializable {
}
