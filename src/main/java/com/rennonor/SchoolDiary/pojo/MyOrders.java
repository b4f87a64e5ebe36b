/*
 * Read-only order record with identifiers, date and status strings, three separate money amounts,
 * delivery details and the ordered StoreProduct list. No setter or constructor assigns any field,
 * so each keeps its Java default (0, 0.0 or null) unless filled reflectively.
 */
package com.rennonor.SchoolDiary.pojo;

import com.rennonor.SchoolDiary.services.models.OrderDeliverToFieldRequest;

import java.io.Serializable;
import java.util.ArrayList;

public class MyOrders implements Serializable {
    private long orderId;
    private String orderNumber;
    private String orderDate;
    private String status;
    /**
     * totalPrice, deliveryCharges and convenienceFee are independent doubles; nothing here sums
     * them or checks that the total already includes the other two.
     */
    private double totalPrice;
    private double deliveryCharges;
    private double convenienceFee;
    private String deliveryAddress;
    private String alternateDeliveryAddress;
    private ArrayList<OrderDeliverToFieldRequest> deliverToFields;
    private String externalId;
    private String paymentMethod;
    private ArrayList<StoreProduct> products;

    public long getOrderId() { return orderId; }
    public String getOrderNumber() { return orderNumber; }
    public String getOrderDate() { return orderDate; }
    public String getStatus() { return status; }
    public double getTotalPrice() { return totalPrice; }
    public double getDeliveryCharges() { return deliveryCharges; }
    public double getConvenienceFee() { return convenienceFee; }
    public String getDeliveryAddress() { return deliveryAddress; }
    public String getAlternateDeliveryAddress() { return alternateDeliveryAddress; }
    public ArrayList<OrderDeliverToFieldRequest> getDeliverToFields() { return deliverToFields; }
    public String getExternalId() { return externalId; }
    public String getPaymentMethod() { return paymentMethod; }
    public ArrayList<StoreProduct> getProducts() { return products; }
}
