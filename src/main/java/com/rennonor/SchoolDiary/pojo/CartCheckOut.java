/*
 * Serializable checkout request for one child: whether it is a post-checkout, whether to deliver
 * to an address, a main and an alternate DeliveryAddress, and a list of deliver-to fields. Under
 * Gson the field names below, or their SerializedName, are the JSON keys, so renaming one changes
 * the wire format. Java serialization writes nested objects too, so DeliveryAddress is
 * Serializable and every element of deliverToFields must be as well.
 */
package com.rennonor.SchoolDiary.pojo;

import com.google.gson.annotations.SerializedName;
import com.rennonor.SchoolDiary.services.models.OrderDeliverToFieldRequest;

import java.io.Serializable;
import java.util.List;

public class CartCheckOut implements Serializable {
    private long childId;
    /**
     * Gson reads and writes this field under the key isPostCheckout while the field itself is
     * postCheckout.
     */
    @SerializedName("isPostCheckout")
    private boolean postCheckout;
    /**
     * With no annotation the key is the field name itself, isDeliverToAddress.
     */
    private boolean isDeliverToAddress;
    private DeliveryAddress deliveryAddress;
    /**
     * Same type as deliveryAddress; nothing here checks that either one is set.
     */
    private DeliveryAddress alternateDeliveryAddress;
    private List<OrderDeliverToFieldRequest> deliverToFields;

    public static class DeliveryAddress implements Serializable {
        private String fullName;
        private String mobileNumber;
        private String flat;
        private String street;
        private String landmark;
        /**
         * Held as a string, so a code such as 011 keeps its leading zero.
         */
        private String pincode;
        private String city;
        private String state;
        private String email;
        /**
         * The key is the field name isHomeAddress; setHomeAddress and isHomeAddress read and write
         * it.
         */
        private boolean isHomeAddress;

        public String getFullName() { return fullName; }
        public void setFullName(String fullName) { this.fullName = fullName; }

        public String getMobileNumber() { return mobileNumber; }
        public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }

        public String getFlat() { return flat; }
        public void setFlat(String flat) { this.flat = flat; }

        public String getStreet() { return street; }
        public void setStreet(String street) { this.street = street; }

        public String getLandmark() { return landmark; }
        public void setLandmark(String landmark) { this.landmark = landmark; }

        public String getPincode() { return pincode; }
        public void setPincode(String pincode) { this.pincode = pincode; }

        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }

        public String getState() { return state; }
        public void setState(String state) { this.state = state; }

        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }

        public boolean isHomeAddress() { return isHomeAddress; }
        public void setHomeAddress(boolean isHomeAddress) { this.isHomeAddress = isHomeAddress; }
    }

    public long getChildId() { return childId; }
    public void setChildId(long childId) { this.childId = childId; }

    public boolean isPostCheckout() { return postCheckout; }
    /**
     * Both isPostCheckout and getPostCheckout read the same field, so callers can use either name.
     */
    public boolean getPostCheckout() { return postCheckout; }
    public void setPostCheckout(boolean postCheckout) { this.postCheckout = postCheckout; }

    public boolean isDeliverToAddress() { return isDeliverToAddress; }
    public void setDeliverToAddress(boolean isDeliverToAddress) { this.isDeliverToAddress = isDeliverToAddress; }

    public DeliveryAddress getDeliveryAddress() { return deliveryAddress; }
    public void setDeliveryAddress(DeliveryAddress deliveryAddress) { this.deliveryAddress = deliveryAddress; }

    public DeliveryAddress getAlternateDeliveryAddress() { return alternateDeliveryAddress; }
    public void setAlternateDeliveryAddress(DeliveryAddress alternateDeliveryAddress) { this.alternateDeliveryAddress = alternateDeliveryAddress; }

    public List<OrderDeliverToFieldRequest> getDeliverToFields() { return deliverToFields; }
    public void setDeliverToFields(List<OrderDeliverToFieldRequest> deliverToFields) { this.deliverToFields = deliverToFields; }
}
