package com.rennonor.SchoolDiary.listener

import android.app.Activity

import com.rennonor.SchoolDiary.fragments.DayCareMultipleSelectChildFragment

/**
 * Implemented by the daycare entry screens so DayCareHelper can read their child selection and
 * report whether an update goes to all selected children (true) or only to them apart (false).
 */
interface IDayCareHelper {
    val multipleChildrenSelectFragment: DayCareMultipleSelectChildFragment
    val activity: Activity
    fun onSuccess(isUpdateForAll: Boolean)
}
