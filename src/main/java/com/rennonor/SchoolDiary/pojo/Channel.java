package com.rennonor.SchoolDiary.pojo;

public class Channel implements java.io.Serializable {
}
