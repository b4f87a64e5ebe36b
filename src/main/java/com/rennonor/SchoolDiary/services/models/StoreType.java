/*
 * Groups a store section's products, categories and vendors under a type string. It has getters
 * only, so only reflection, such as a JSON mapper, can fill the fields, which stay null otherwise.
 * The getters return the held lists themselves.
 */
package com.rennonor.SchoolDiary.services.models;

import com.rennonor.SchoolDiary.pojo.StoreCategory;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.pojo.StoreVendor;

import java.util.ArrayList;

public class StoreType {
    private String type;
    private ArrayList<StoreProduct> storeProduct;
    private ArrayList<StoreCategory> storeProductsCategories;
    private ArrayList<StoreVendor> vendors;

    public String getType() { return type; }
    public ArrayList<StoreProduct> getStoreProduct() { return storeProduct; }
    public ArrayList<StoreCategory> getStoreProductsCategories() { return storeProductsCategories; }
    public ArrayList<StoreVendor> getVendors() { return vendors; }
}
