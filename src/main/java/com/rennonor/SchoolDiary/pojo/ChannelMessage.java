package com.rennonor.SchoolDiary.pojo;

public class ChannelMessage implements java.io.Serializable {
}
