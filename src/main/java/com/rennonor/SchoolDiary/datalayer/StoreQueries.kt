/*
 * Reads and writes store data in the per-user database opened by getDb(forUserId). Categories and
 * deliver-to fields are saved by a delete followed by inserts inside one transaction, so a failure
 * keeps the previous rows. Kit products are read back from their stored JSON. Small accessors that
 * tolerate missing keys turn that JSON into StoreProductV2 and StoreSku models. Cart quantities
 * are summed per sku.
 */
package com.rennonor.SchoolDiary.datalayer

import android.content.ContentValues
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rennonor.SchoolDiary.datalayer.models.StoreCartSkuCount
import com.rennonor.SchoolDiary.datalayer.models.StoreProductAttribute
import com.rennonor.SchoolDiary.datalayer.models.StoreProductV2
import com.rennonor.SchoolDiary.datalayer.models.StoreSku
import com.rennonor.SchoolDiary.datalayer.models.StoreSkuAttribute
import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreProduct

/**
 * Store categories, kit products and the cart, as the store screens and the deliver-to form read
 * them from the per-user database.
 */
class StoreQueries : AppRennonorDbContext() {

    /**
     * One Gson serves every method; rows are written with it and parsed back with it.
     */
    private val gson = Gson()

    /**
     * Replaces the categories stored for this vendor and child.
     */
    fun saveStoreCategoeries(forUserId: Long, categories: ArrayList<StoreCategory>, vendorId: Long, childId: Long) {
        val db = getDb(forUserId)
        db.beginTransaction()
        try {
            // The delete sits inside the transaction. An exception during the inserts skips
            // setTransactionSuccessful, so the previous categories come back.
            db.delete("StoreCategories", "vendorId = ? AND childId = ?", arrayOf(vendorId.toString(), childId.toString()))
            for (category in categories) {
                val values = ContentValues()
                values.put("id", category.id)
                values.put("vendorId", vendorId)
                values.put("childId", childId)
                values.put("json", gson.toJson(category))
                db.insert("StoreCategories", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getAllStoreCategory(forUserId: Long, vendorId: Long, childId: Long): ArrayList<StoreCategory> {
        val categories = ArrayList<StoreCategory>()
        // Ordering by rowid returns the categories in the order of the list last saved.
        getDb(forUserId).query("StoreCategories", arrayOf("json"), "vendorId = ? AND childId = ?",
                arrayOf(vendorId.toString(), childId.toString()), null, null, "rowid").use { cursor ->
            while (cursor.moveToNext()) categories.add(gson.fromJson(cursor.getString(0), StoreCategory::class.java))
        }
        return categories
    }

    /**
     * Keeps the fields of the last checkout that asked for them, in their order.
     */
    fun saveDeliverToFields(forUserId: Long, fields: ArrayList<StoreProduct.DeliverToFields>) {
        val db = getDb(forUserId)
        db.beginTransaction()
        try {
            // Every stored field is removed, so the table only ever holds the latest list.
            db.delete("DeliverToFields", null, null)
            fields.forEachIndexed { position, field ->
                val values = ContentValues()
                // The list index is stored, 0 for the first field, so readers can restore the
                // order.
                values.put("position", position)
                values.put("json", gson.toJson(field))
                db.insert("DeliverToFields", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Takes the newest kit row for the id, the one with the highest rowid. With no row it returns
     * an empty object, so the callers below yield zero ids and empty lists instead of failing.
     */
    private fun kitProductJson(forUserId: Long, productId: Long): JsonObject =
        getDb(forUserId).query("StoreProducts", arrayOf("json"), "isKit = 1 AND id = ?",
                arrayOf(productId.toString()), null, null, "rowid DESC", "1").use { cursor ->
            if (cursor.moveToFirst()) JsonParser.parseString(cursor.getString(0)).asJsonObject else JsonObject()
        }

    /**
     * These accessors give an empty array, 0 or null when the key is missing or holds another kind
     * of JSON value.
     */
    private fun JsonObject.array(key: String): JsonArray =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    private fun JsonObject.long(key: String): Long =
        get(key)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Collects the url of every object in the item's media array. Entries that are not objects, or
     * have no url, are skipped.
     */
    private fun mediaUrls(item: JsonObject): List<String> =
        item.array("media").mapNotNull { it.takeIf { m -> m.isJsonObject }?.asJsonObject?.string("url") }

    fun getKitProduct(forUserId: Long, productId: Long): StoreProductV2 {
        val product = kitProductJson(forUserId, productId)
        // A missing title, name or type becomes an empty string, and attribute entries that are
        // not objects are dropped.
        return StoreProductV2(
            product.long("id"),
            product.string("title") ?: "",
            mediaUrls(product),
            product.array("attributes").filter { it.isJsonObject }.map {
                val attribute = it.asJsonObject
                StoreProductAttribute(attribute.long("id"), attribute.string("name") ?: "", attribute.string("type") ?: "")
            }
        )
    }

    fun getKitSkusForProduct(forUserId: Long, productId: Long): List<StoreSku> {
        val product = kitProductJson(forUserId, productId)
        // One StoreSku is built for each sku object. The kit's own id is copied into each, so a
        // sku can be traced back to its product.
        return product.array("skus").filter { it.isJsonObject }.map {
            val sku = it.asJsonObject
            // price is an object of its own. For example {"id":7,"price":12.5} gives amount 12.5
            // and price id 7; without the object these are 0.0 and 0.
            val price = sku.get("price")?.takeIf { p -> p.isJsonObject }?.asJsonObject ?: JsonObject()
            StoreSku(
                sku.long("id"),
                product.long("id"),
                price.get("price")?.takeIf { p -> p.isJsonPrimitive }?.asDouble ?: 0.0,
                price.long("id"),
                sku.string("type") ?: "",
                mediaUrls(sku),
                sku.array("attributes").filter { a -> a.isJsonObject }.map { a ->
                    StoreSkuAttribute(a.asJsonObject.long("id"), a.asJsonObject.string("value") ?: "")
                }
            )
        }
    }

    fun getCartSkuCount(forUserId: Long, childId: Long, vendorId: Long): List<StoreCartSkuCount> {
        val counts = ArrayList<StoreCartSkuCount>()
        // Rows of the same sku are added together. Two rows for sku 5 with quantities 1 and 2 give
        // one entry of 3, and a sku with no rows does not appear.
        getDb(forUserId).rawQuery("SELECT skuId, SUM(quantity) FROM StoreCart WHERE childId = ? AND vendorId = ? GROUP BY skuId",
                arrayOf(childId.toString(), vendorId.toString())).use { cursor ->
            while (cursor.moveToNext()) counts.add(StoreCartSkuCount(cursor.getLong(0), cursor.getInt(1)))
        }
        return counts
    }
}
