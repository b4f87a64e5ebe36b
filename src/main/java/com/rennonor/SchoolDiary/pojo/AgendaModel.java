package com.rennonor.SchoolDiary.pojo;

public class AgendaModel implements java.io.Serializable {
}
