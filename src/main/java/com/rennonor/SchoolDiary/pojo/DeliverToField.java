package com.rennonor.SchoolDiary.pojo;

public class DeliverToField implements java.io.Serializable {
}
