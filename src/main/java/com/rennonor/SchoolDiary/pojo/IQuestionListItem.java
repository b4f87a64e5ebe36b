package com.rennonor.SchoolDiary.pojo;

public class IQuestionListItem implements java.io.Serializable {
}
