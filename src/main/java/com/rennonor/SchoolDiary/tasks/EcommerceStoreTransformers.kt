/*
 * Builds a function that maps each SKU of a product to its own cart entry, so mapping over a list
 * of SKUs gives one StoreProduct per SKU. Only the new object's fields are set, so the source
 * product stays as it was.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.ProductSkus
import com.rennonor.SchoolDiary.pojo.StoreProduct

object EcommerceStoreTransformers {

    /**
     * A cart entry is the product carrying only the one SKU, with that SKU's quantity.
     */
    fun cartStoreProductMapper(product: StoreProduct): (ProductSkus) -> StoreProduct = { sku ->
        StoreProduct().apply {
            id = product.id
            title = product.title
            description = product.description
            vendorId = product.vendorId
            kit = product.kit
            media = product.media
            attributes = product.attributes
            skus = arrayListOf(sku)
        }
    }
}
