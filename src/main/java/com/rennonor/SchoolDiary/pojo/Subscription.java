package com.rennonor.SchoolDiary.pojo;

public class Subscription implements java.io.Serializable {
}
