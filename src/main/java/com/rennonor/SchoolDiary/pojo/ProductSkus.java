/*
 * Serializable stock-keeping unit of a store product: id, type, quantity, a nested price with tax,
 * media and attribute values. The nested Price and Attributes classes are Serializable too, so a
 * SKU serializes together with them.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.List;

public class ProductSkus implements Serializable {
    private long id;
    private String type;
    private int quantity;
    private Price price;
    private List<MediaStore> media;
    private List<Attributes> attributes;

    public static class Price implements Serializable {
        /**
         * price and tax are separate doubles; nothing here adds them, so a taxed amount must be
         * formed by the reader.
         */
        private double price;
        private double tax;

        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }

        public double getTax() { return tax; }
        public void setTax(double tax) { this.tax = tax; }
    }

    /**
     * Pairs an attribute id with a value; it shares the simple name Attributes with
     * StoreProduct.Attributes, so code that imports both must qualify one of them.
     */
    public static class Attributes implements Serializable {
        private long id;
        private String value;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }

    public Price getPrice() { return price; }
    public void setPrice(Price price) { this.price = price; }

    public List<MediaStore> getMedia() { return media; }
    public void setMedia(List<MediaStore> media) { this.media = media; }

    public List<Attributes> getAttributes() { return attributes; }
    public void setAttributes(List<Attributes> attributes) { this.attributes = attributes; }
}
