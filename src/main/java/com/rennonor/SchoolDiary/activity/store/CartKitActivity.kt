/*
 * Reuses the whole cart screen and only turns isFromKit on.
 */
package com.rennonor.SchoolDiary.activity.store

/**
 * The cart of a kit vendor. Its rows change through the kit sheet, and the kit flag goes on
 * through checkout so payment can return here to shop more.
 */
class CartKitActivity : CartActivity() {
    override val isFromKit = true
}
