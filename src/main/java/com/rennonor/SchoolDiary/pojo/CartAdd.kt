/*
 * Mutable holder whose three properties all start at zero.
 */
package com.rennonor.SchoolDiary.pojo

/**
 * One line of a cart change: the new quantity of a sku for a child; 0 removes it.
 */
class CartAdd {
    var childId: Long = 0
    var quantity: Int = 0
    var skuId: Long = 0
}
