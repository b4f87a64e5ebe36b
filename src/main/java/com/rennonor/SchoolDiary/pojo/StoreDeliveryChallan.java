/*
 * Read-only delivery record holding a status string and per-SKU quantities. No setters exist, so
 * unset counts read 0 and an absent skus list reads null.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.List;

public class StoreDeliveryChallan implements Serializable {
    private String status;
    private List<Skus> skus;

    public static class Skus implements Serializable {
        private long skuId;
        private int quantity;

        public long getSkuId() { return skuId; }
        public int getQuantity() { return quantity; }
    }

    public String getStatus() { return status; }
    public List<Skus> getSkus() { return skus; }
}
