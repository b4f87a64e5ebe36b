/*
 * A child's fee summary for one academic year: the total, an optional loan offer and the list of
 * payments. Only payments has a setter, so it alone can be replaced after loading.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.ArrayList;

public class FeesData {
    private long childId;
    private UserResponse.AcademicYear academicYear;
    private double totalFees;
    /**
     * A boxed Boolean, so it can be null when unknown; unboxing a null into a plain boolean throws
     * NullPointerException.
     */
    private Boolean showLoanOption;
    private String loanURL;
    private ArrayList<Payment> payments;

    public long getChildId() { return childId; }
    public UserResponse.AcademicYear getAcademicYear() { return academicYear; }
    public double getTotalFees() { return totalFees; }
    public Boolean getShowLoanOption() { return showLoanOption; }
    public String getLoanURL() { return loanURL; }

    public ArrayList<Payment> getPayments() { return payments; }
    public void setPayments(ArrayList<Payment> payments) { this.payments = payments; }
}
