package com.rennonor.SchoolDiary.pojo;

public class Attachment implements java.io.Serializable {
}
