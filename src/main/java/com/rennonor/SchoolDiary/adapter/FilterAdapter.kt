/*
 * Offers tag suggestions for a token autocomplete field. `keepObject` keeps a tag whose name
 * contains the typed text, ignoring case, unless the tag's id is already in `filteredTagIds`.
 * `getView` renders each kept tag's name.
 */
package com.rennonor.SchoolDiary.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.tokenautocomplete.FilteredArrayAdapter
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Tags

import java.util.ArrayList

class FilterAdapter(
    context: Context,
    var resource: Int,
    var data: ArrayList<Tags>?,
    var filteredTagIds: ArrayList<Long>
) :
    FilteredArrayAdapter<Tags>(context, resource, data) {
    /**
     * Holds the name of the last row drawn by `getView`.
     */
    var tagName = ""

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new row is inflated on every call, and `convertView` is not reused.
        val view = inflater.inflate(R.layout.filter_adapter, parent, false)
        val tagSuggestions = view.findViewById<TextView>(R.id.tagSuggestions)

        tagSuggestions.text = getItem(position)?.name
        tagName = getItem(position)!!.name

        return view
    }

    override fun keepObject(obj: Tags, mask: String): Boolean {

        val mask1 = mask.toLowerCase()
        // With mask "Ma", the tags "Maths" and "Summary" both match unless their ids are already
        // listed.
        return if (!filteredTagIds.contains(obj.id))
            obj.name.toLowerCase().contains(mask1)
        else
            false
    }

}
