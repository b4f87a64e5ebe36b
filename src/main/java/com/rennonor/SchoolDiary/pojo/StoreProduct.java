/*
 * Serializable store product: title, description, vendor id, kit flag, media, attribute
 * definitions and the list of ProductSkus that carry price and quantity. The nested Attributes
 * describe each attribute by id, name and type, while each SKU's own Attributes hold an id and a
 * value.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.List;

public class StoreProduct implements Serializable {
    private long id;
    private String title;
    private String description;
    private long vendorId;
    /**
     * A primitive boolean, so a product never marked as a kit reads false; its accessors are
     * getKit() and setKit() rather than an is-prefixed getter.
     */
    private boolean kit;
    private List<MediaStore> media;
    private List<Attributes> attributes;
    /**
     * skus may be null or empty; nothing here ensures a product has a SKU before a price is read
     * from it.
     */
    private List<ProductSkus> skus;

    public static class Attributes implements Serializable {
        private long id;
        private String name;
        private String type;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }

    /**
     * Serializable holder of a single name string, separate from the attribute and SKU types.
     */
    public static class DeliverToFields implements Serializable {
        private String name;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public long getVendorId() { return vendorId; }
    public void setVendorId(long vendorId) { this.vendorId = vendorId; }

    public boolean getKit() { return kit; }
    public void setKit(boolean kit) { this.kit = kit; }

    public List<MediaStore> getMedia() { return media; }
    public void setMedia(List<MediaStore> media) { this.media = media; }

    public List<Attributes> getAttributes() { return attributes; }
    public void setAttributes(List<Attributes> attributes) { this.attributes = attributes; }

    public List<ProductSkus> getSkus() { return skus; }
    public void setSkus(List<ProductSkus> skus) { this.skus = skus; }
}
