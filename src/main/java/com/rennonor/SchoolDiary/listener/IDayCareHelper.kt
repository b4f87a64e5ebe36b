/*
 * Contract for a daycare entry screen, exposing its Activity and its child-selection fragment and
 * being told how widely an entry applies.
 */
package com.rennonor.SchoolDiary.listener

import android.app.Activity

import com.rennonor.SchoolDiary.fragments.DayCareMultipleSelectChildFragment

/**
 * Implemented by the daycare entry screens; onSuccess(true) means the entry goes to every
 * selected child, false to the default child's selection only.
 */
interface IDayCareHelper {
    val activity: Activity
    val multipleChildrenSelectFragment: DayCareMultipleSelectChildFragment

    fun onSuccess(updateForAll: Boolean)
}
