package com.rennonor.SchoolDiary.pojo;

public class ChatMessage implements java.io.Serializable {
}
