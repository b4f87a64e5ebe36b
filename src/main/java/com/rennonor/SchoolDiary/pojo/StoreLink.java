/*
 * Read-only pairing of a StoreProduct with a list of children ids; both default to null.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.List;

public class StoreLink implements Serializable {
    private List<Long> childrenIds;
    private StoreProduct product;

    public List<Long> getChildrenIds() { return childrenIds; }
    public StoreProduct getProduct() { return product; }
}
