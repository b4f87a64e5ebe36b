/*
 * Shows a bottom sheet dialog that lists the children for a given list of ids through
 * DaycarePhotoAssignChildrenListAdapter. The context and ids handed to the constructor are kept in
 * fields and used when setupDialog builds the content. After the content is set, the sheet's
 * BottomSheetBehavior is looked up from the parent's layout params and given a callback that
 * dismisses the fragment once the sheet is hidden.
 */
package com.rennonor.SchoolDiary.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.DaycarePhotoAssignChildrenListAdapter

class DaycareEntryAssignChildrenBottomSheet(_context: Context, childIds: ArrayList<Long>) :
    BottomSheetDialogFragment() {
    private val _context: Context
    private var _childIds: ArrayList<Long>

    init {
        this._context = _context
        this._childIds = childIds

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This only delegates; the sheet's content is built in setupDialog instead.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = View.inflate(context, R.layout.simple_list_view, null)
        val listView = contentView.findViewById<ListView>(R.id.listView)
        val title = contentView.findViewById<TextView>(R.id.txtTitle)
        title.visibility = View.VISIBLE


        // The adapter gets the context and id list captured at construction, not the fragment's
        // own context.
        val adapter = DaycarePhotoAssignChildrenListAdapter(_context, _childIds)
        listView.adapter = adapter

        dialog.setContentView(contentView)
        // The parent view and its CoordinatorLayout params exist only after setContentView, so
        // this lookup has to follow that call.
        val params =
            (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        // When the parent carries a different behavior, no callback is attached.
        if (behavior is BottomSheetBehavior<*>) {
            (behavior as BottomSheetBehavior<View>).setBottomSheetCallback(
                mBottomSheetBehaviorCallback)
        }
    }

    /**
     * Although it is declared after setupDialog, this initializer runs when the fragment is
     * constructed, so the callback is already set when setupDialog attaches it.
     */
    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the hidden state dismisses the sheet, so it closes once it is swiped away
                // and stays open while it is dragged, settles, expands or collapses.
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING -> {}
                    BottomSheetBehavior.STATE_COLLAPSED -> {}
                    BottomSheetBehavior.STATE_SETTLING -> {}
                    BottomSheetBehavior.STATE_EXPANDED -> {}
                    BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                }
            }

            // Slide progress is ignored; only state changes matter here.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
}
