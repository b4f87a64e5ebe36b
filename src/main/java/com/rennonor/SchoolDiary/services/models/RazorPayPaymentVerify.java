package com.rennonor.SchoolDiary.services.models;

public class RazorPayPaymentVerify implements java.io.Serializable {
}
