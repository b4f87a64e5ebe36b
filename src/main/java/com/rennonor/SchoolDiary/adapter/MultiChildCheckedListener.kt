/*
 * Keeps two radio buttons mutually exclusive: whichever one is checked stays on and the other is
 * turned off.
 */
package com.rennonor.SchoolDiary.adapter

import android.widget.CompoundButton

import com.rey.material.widget.RadioButton

internal class MultiChildCheckedListener(private val singleChild: RadioButton, private val multiChildren: RadioButton) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Uncheck events are ignored, so unchecking the other button here does not start another
        // round.
        if (isChecked) {
            singleChild.isChecked = singleChild === button
            multiChildren.isChecked = multiChildren === button
        }
    }
}
