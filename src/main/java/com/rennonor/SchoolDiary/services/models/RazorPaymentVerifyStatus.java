package com.rennonor.SchoolDiary.services.models;

public class RazorPaymentVerifyStatus implements java.io.Serializable {
}
