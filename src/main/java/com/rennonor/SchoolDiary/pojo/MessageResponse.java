package com.rennonor.SchoolDiary.pojo;

public class MessageResponse implements java.io.Serializable {
}
