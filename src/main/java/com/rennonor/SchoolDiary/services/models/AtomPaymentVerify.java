package com.rennonor.SchoolDiary.services.models;

public class AtomPaymentVerify implements java.io.Serializable {
}
