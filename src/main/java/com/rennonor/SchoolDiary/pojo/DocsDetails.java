package com.rennonor.SchoolDiary.pojo;

public class DocsDetails implements java.io.Serializable {
}
