/*
 * Serializable fee-payment record: amount, installment and fee-type labels, a paid flag and
 * status, dates, late and convenience charges, receipt strings and a list of Fee sub-details.
 * Every field is a plain bean property and the class computes nothing, so any total must be formed
 * by whoever reads it.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Payment implements Serializable {
    private long id;
    /**
     * Money values are doubles, so sums carry binary rounding: 0.1 + 0.2 gives
     * 0.30000000000000004, which matters when totals are shown or compared.
     */
    private double amount;
    private String installment;
    private String feeTypes;
    /**
     * Named isPaid, so its accessors are isPaid() and setPaid(); it is stored apart from
     * paidStatus, and nothing here keeps the two in agreement.
     */
    private boolean isPaid;
    /**
     * paidDate and nextPaymentDate are unparsed strings; comparing them as strings orders by
     * characters, not by date, unless their format happens to sort that way.
     */
    private String paidDate;
    private String paidStatus;
    private String paymentMethod;
    private double calculatedLateFee;
    private ConvenienceFeeCharges convenienceFeeCharges;
    /**
     * A flat charge kept apart from amount and convenienceFeeCharges; nothing here adds it to
     * either.
     */
    private double atomPayRennoNorFlatCharge;
    private String nextPaymentDate;
    private ArrayList<Fee> feeSubDetails;
    private String localFeeReceipt;
    private String feeReceipt;

    /**
     * One charge per payment method as separate doubles; the field holding this object defaults to
     * null until set, so getConvenienceFeeCharges() needs a null check before a method's charge is
     * read.
     */
    public static class ConvenienceFeeCharges implements Serializable {
        private double creditCard;
        private double debitCard;
        private double netBanking;

        public double getCreditCard() { return creditCard; }
        public void setCreditCard(double creditCard) { this.creditCard = creditCard; }

        public double getDebitCard() { return debitCard; }
        public void setDebitCard(double debitCard) { this.debitCard = debitCard; }

        public double getNetBanking() { return netBanking; }
        public void setNetBanking(double netBanking) { this.netBanking = netBanking; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public String getInstallment() { return installment; }
    public void setInstallment(String installment) { this.installment = installment; }

    public String getFeeTypes() { return feeTypes; }
    public void setFeeTypes(String feeTypes) { this.feeTypes = feeTypes; }

    public boolean isPaid() { return isPaid; }
    public void setPaid(boolean isPaid) { this.isPaid = isPaid; }

    public String getPaidDate() { return paidDate; }
    public void setPaidDate(String paidDate) { this.paidDate = paidDate; }

    public String getPaidStatus() { return paidStatus; }
    public void setPaidStatus(String paidStatus) { this.paidStatus = paidStatus; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public double getCalculatedLateFee() { return calculatedLateFee; }
    public void setCalculatedLateFee(double calculatedLateFee) { this.calculatedLateFee = calculatedLateFee; }

    public ConvenienceFeeCharges getConvenienceFeeCharges() { return convenienceFeeCharges; }
    public void setConvenienceFeeCharges(ConvenienceFeeCharges convenienceFeeCharges) { this.convenienceFeeCharges = convenienceFeeCharges; }

    public double getAtomPayRennoNorFlatCharge() { return atomPayRennoNorFlatCharge; }
    public void setAtomPayRennoNorFlatCharge(double atomPayRennoNorFlatCharge) { this.atomPayRennoNorFlatCharge = atomPayRennoNorFlatCharge; }

    public String getNextPaymentDate() { return nextPaymentDate; }
    public void setNextPaymentDate(String nextPaymentDate) { this.nextPaymentDate = nextPaymentDate; }

    public ArrayList<Fee> getFeeSubDetails() { return feeSubDetails; }
    public void setFeeSubDetails(ArrayList<Fee> feeSubDetails) { this.feeSubDetails = feeSubDetails; }

    public String getLocalFeeReceipt() { return localFeeReceipt; }
    public void setLocalFeeReceipt(String localFeeReceipt) { this.localFeeReceipt = localFeeReceipt; }

    public String getFeeReceipt() { return feeReceipt; }
    public void setFeeReceipt(String feeReceipt) { this.feeReceipt = feeReceipt; }
}
