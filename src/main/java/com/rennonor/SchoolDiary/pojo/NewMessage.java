package com.rennonor.SchoolDiary.pojo;

public class NewMessage implements java.io.Serializable {
}
