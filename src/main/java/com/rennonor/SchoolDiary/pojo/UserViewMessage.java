package com.rennonor.SchoolDiary.pojo;

public class UserViewMessage implements java.io.Serializable {
}
