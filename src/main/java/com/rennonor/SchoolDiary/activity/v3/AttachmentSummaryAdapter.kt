/*
 * Shows a list of attachment file paths, each with its file name and an icon. One attachmentType
 * applies to every row; for "image/jpg" rows Picasso also loads a preview from the file. Tapping a
 * row's delete button passes that row's path to onItemClick. Nothing is removed here, so the owner
 * must update dataSource and notify the adapter.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import java.io.File

class AttachmentSummaryAdapter(
    var dataSource: ArrayList<String>,
    var attachmentType: String
) :
    RecyclerView.Adapter<AttachmentSummaryAdapter.ViewHolder>() {
    class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        var picture: ImageView =  view.findViewById(R.id.picture)
        var icon: ImageView =  view.findViewById(R.id.icon)
        var deleteButton: ImageView =  view.findViewById(R.id.deleteButton)
        var fileName: TextView =  view.findViewById(R.id.fileName)
    }

    /**
     * Receives the path of the row whose delete button was tapped. While null, taps do nothing.
     */
    var onItemClick: ((String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.attachment_list_item, parent, false)
        val viewHolder = ViewHolder(view)
        // The listener is set once per holder and reads the position at click time, so a recycled
        // holder reports its current row. NO_POSITION, for a removed row or one awaiting layout,
        // is skipped.
        viewHolder.deleteButton.setOnClickListener {
            val position = viewHolder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick?.invoke(dataSource[position])
        }
        return viewHolder
    }

    override fun getItemCount(): Int = dataSource.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataSource[position]

        // Only the last path segment is shown, for example "/data/x/photo.jpg" gives "photo.jpg".
        holder.fileName.text = File(item).name
        val file: File = File(item)

        // The type string must match exactly; a value such as "image/png" falls through to the
        // generic icon.
        when (attachmentType) {
            "image/jpg" -> {
                holder.icon.setImageResource(R.drawable.image_placeholder)
                holder.picture.visibility = View.VISIBLE
                // Picasso loads the file either way. Only the placeholder differs: photo_icon when
                // the file exists, no_media when it does not.
                if (file.exists())
                    Picasso.get()
                        .load(file)
                        .placeholder(R.drawable.photo_icon)
                        .into(holder.picture)
                else
                    Picasso.get()
                        .load(file)
                        .placeholder(R.drawable.no_media)
                        .into(holder.picture)
            }
            "application/pdf" -> {
                holder.icon.setImageResource(R.drawable.vector_pdf)
                // The picture is hidden explicitly, so a holder last used for an image row does
                // not keep showing a preview.
                holder.picture.visibility = View.GONE
            }
            "audio/mp3" -> {
                holder.icon.setImageResource(R.drawable.vector_audio_thumbnail)
                holder.picture.visibility = View.GONE
            }
            else -> {
                holder.icon.setImageResource(R.drawable.other_document)
                holder.picture.visibility = View.GONE
            }
        }
    }

    /**
     * The id equals the position, so ids shift whenever rows before an item are removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
