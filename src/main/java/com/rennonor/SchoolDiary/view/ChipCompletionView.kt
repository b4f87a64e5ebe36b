/*
 * Token input that shows chosen notice board tags as removable chips and turns typed text into a
 * tag only when it matches an existing one. getViewForObject inflates one chip per token, and
 * defaultObject resolves free text against the logged-in user's tags.
 */
package com.rennonor.SchoolDiary.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.chip.Chip
import com.tokenautocomplete.TokenCompleteTextView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.datalayer.TagQueries
import com.rennonor.SchoolDiary.pojo.Tags

open class ChipCompletionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    TokenCompleteTextView<Tags>(context, attrs, defStyleAttr) {

    /**
     * Read once when the view is constructed; tag lookups in defaultObject use this user id.
     */
    val loggedInUserId = AppRennonor.getLoggedInUserId()

    override fun getViewForObject(tag: Tags): View? {
        val l = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val parent = parent as ViewGroup
        // Inflated with the parent for layout params but not attached (false), and the view is
        // returned to the caller.
        val view = l.inflate(R.layout.chip_completion_view, parent, false)
        val chip = view.findViewById<Chip>(R.id.token_text)
        chip.text = tag.name
        // Clicking a token deletes it. The style is set again each time a chip is created.
        setTokenClickStyle(TokenClickStyle.Delete)
        return view
    }

    override fun defaultObject(completionText: String): Tags? {
        completionText.indexOf('@')
        // Only an existing notice board tag with the exact name is accepted
        return TagQueries().getAllNoticeBoardTags(loggedInUserId).firstOrNull {
            it.name == completionText
        }
    }
}
