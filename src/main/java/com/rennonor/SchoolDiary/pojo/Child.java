package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class Child implements Serializable {
}
