/*
 * Gives DrawerLayout.DrawerListener empty bodies for all four callbacks, so a subclass overrides
 * only the drawer events it needs.
 */
package com.rennonor.SchoolDiary.listener

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

abstract class SchoolDiaryDrawerListener:DrawerLayout.DrawerListener {

    override fun onDrawerStateChanged(newState: Int) {

    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }

    override fun onDrawerClosed(drawerView: View) {

    }

    override fun onDrawerOpened(drawerView: View) {

    }
}
