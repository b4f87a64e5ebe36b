/*
 * Builds one ImageView per ViewPager page and loads the product image URL, showing a placeholder
 * until it arrives. Each page view is also its own key object, so isViewFromObject compares by
 * identity and destroyItem removes that same view.
 */
package com.rennonor.SchoolDiary.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.MediaStore;

import java.util.List;

/**
 * One full-size page per product image. The activity postpones its enter transition until the
 * first page is built.
 */
public class FullProductImageAdapter extends PagerAdapter {

    private Activity activity;
    private List<MediaStore> mediaList;
    private String title;

    public FullProductImageAdapter(Activity activity, List<MediaStore> mediaList, String title) {
        this.activity = activity;
        this.mediaList = mediaList;
        this.title = title;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Every page gets the same title as its content description.
        imageView.setContentDescription(title);
        Picasso.get().load(mediaList.get(position).getUrl()).placeholder(R.drawable.product_placeholder).into(imageView);
        container.addView(imageView);
        // Runs for each page built, so the postponed transition resumes once a page exists,
        // without waiting for the asynchronous image load.
        ActivityCompat.startPostponedEnterTransition(activity);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
