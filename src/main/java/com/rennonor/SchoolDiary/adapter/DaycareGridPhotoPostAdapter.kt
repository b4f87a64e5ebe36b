/*
 * Fills a grid with square thumbnails, one per string in files, where each string is either a
 * local file path or a URL. getView reuses convertView when one is given, hides the caption text
 * and passes the string to loadImage, which picks the source for Picasso.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.view.SquareImageView

import java.io.File
import java.util.ArrayList

class DaycareGridPhotoPostAdapter(private val context: Context, private val files: ArrayList<String>) :
    BaseAdapter() {

    override fun getItem(position: Int): Any {
        return files.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val grid: View
        if (convertView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Passing parent with attachToRoot false gives the cell the grid's layout params
            // without adding it to the grid twice.
            grid = inflater.inflate(R.layout.grid_single, parent, false)
        } else {
            grid = convertView
        }
        grid.findViewById<TextView>(R.id.text).visibility = View.GONE
        val view = grid.findViewById<SquareImageView>(R.id.picture)
        loadImage(files[position], view)
        return grid
    }

    override fun getCount(): Int {
        return files.size;
    }

    /**
     * Checks the file system first: if a file exists at that path, Picasso loads it from disk;
     * otherwise the same string is loaded as a URL. Both cases show photo_icon until loading
     * finishes.
     */
    fun loadImage(url: String, imageView: ImageView) {
        val file = File(url)
        if (file.exists()) {
            Picasso.get()
                .load(file)
                .placeholder(R.drawable.photo_icon)
                .into(imageView)
        } else {
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.photo_icon)
                .into(imageView)
        }
    }
}
