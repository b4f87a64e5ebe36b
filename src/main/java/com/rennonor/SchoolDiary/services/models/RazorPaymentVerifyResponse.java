package com.rennonor.SchoolDiary.services.models;

public class RazorPaymentVerifyResponse implements java.io.Serializable {
}
