/*
 * Finds numbered wallpaper drawables by name at construction and shows them as fixed-size,
 * centre-cropped images in a Gallery.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The bundled chat wallpapers, drawables image1, image2, ... in order; position n is "image" + (n + 1).
 */
public class ImageAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Integer> wallpapers = new ArrayList<>();

    public ImageAdapter(Context context) {
        this.context = context;
        int id;
        // getIdentifier returns 0 when no drawable has the name, so the scan stops at the first
        // gap. With image1, image2 and image4 present, only two are listed.
        while ((id = context.getResources().getIdentifier("image" + (wallpapers.size() + 1), "drawable", context.getPackageName())) != 0) {
            wallpapers.add(id);
        }
    }

    @Override
    public int getCount() {
        return wallpapers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id, not a view or a bitmap.
        return wallpapers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView; otherwise a new one is created.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        imageView.setImageResource(wallpapers.get(position));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Every item gets the same fixed size, whatever the drawable's size.
        imageView.setLayoutParams(new Gallery.LayoutParams(480, 800));
        return imageView;
    }
}
