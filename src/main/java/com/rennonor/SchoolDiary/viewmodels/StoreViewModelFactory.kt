/*
 * Supplies StoreViewModel with its user, child, vendor and cart-sync arguments.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StoreViewModelFactory(
    val application: Application,
    val forUserId: Long,
    val childId: Long,
    val vendorId: Long,
    val loadCart: Boolean
) : ViewModelProvider.Factory {
    /**
     * Returns a StoreViewModel whatever modelClass is requested, cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        return StoreViewModel(
            application,
            forUserId,
            childId,
            vendorId,
            loadCart
        ) as T
    }
}
