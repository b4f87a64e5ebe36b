/*
 * Shows a product's images in a swipeable full-size pager with a horizontal strip of thumbnails
 * beneath it. The media list and the product title come from intent extras. The pager and the
 * strip are given the same list object, so selection flags set on it are seen by the thumbnail
 * adapter. Selecting a page clears every flag, marks the chosen image and rebuilds the strip.
 */
package com.rennonor.SchoolDiary.activity.store;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.FullProductImageAdapter;
import com.rennonor.SchoolDiary.adapter.PreviewProductImageAdaptor;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * FullViewProductImageActivity  is responsible for
 * 1.Individual product images in a Carousel
 */


public class FullViewProductImageActivity extends BaseActivity {


    private Context context;
    private LinearLayoutManager imageLayoutManager;
    private RecyclerView previewHorizontalScrollView;
    private PreviewProductImageAdaptor previewAdapter;
    public ProgressView progressView;
    /**
     * The list is replaced by the intent extra in init, so this initial empty list is only a
     * placeholder before then.
     */
    private List<MediaStore> mediaList = new ArrayList<>();
    private ViewPager imageViewPager;
    private Toolbar toolbar;
    private Child child;
    private String productTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_image_activity);
        context = this;
        init();
    }


    public void init() {
        child = (Child) getIntent().getSerializableExtra("child_details");
        toolbar = (Toolbar) (findViewById(com.rennonor.npsdiary.R.id.toolbar));
        toolbar.setTitle(context.getResources().getString(R.string.store));
        // child comes from the extras without a check, so a missing child_details extra throws
        // here.
        toolbar.setSubtitle(child.getFullName());
        setSupportActionBar(toolbar);
        // Postpones the activity's enter transition until it is started elsewhere.
        supportPostponeEnterTransition();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        progressView = (ProgressView) findViewById(com.rennonor.npsdiary.R.id.progressView);
        previewHorizontalScrollView = (RecyclerView) findViewById(R.id.previewHorizontalScrollView);
        imageViewPager = (ViewPager) findViewById(R.id.imageViewPager);
        // This same list instance is handed to both adapters, which is how the thumbnail strip
        // reflects the flags that setSelectedView writes.
        mediaList = (List<MediaStore>) getIntent().getSerializableExtra("tag_ids");
        // The title extra is passed to the pager adapter and then replaces the store title set on
        // the toolbar above.
        productTitle = getIntent().getExtras().getString("WhichScreen");
        final FullProductImageAdapter adapter = new FullProductImageAdapter(this, mediaList, productTitle);
        imageViewPager.setAdapter(adapter);
        imageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffSetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Every page swipe routes through setSelectedView, which keeps the thumbnail
                // highlight in step with the visible page.
                setSelectedView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        toolbar.setTitle(productTitle);
        imageLayoutManager = new LinearLayoutManager(context);
        imageLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        previewHorizontalScrollView.setLayoutManager(imageLayoutManager);
        setUpImagePreview();

    }

    /**
     * This method is Responsible for 1.Setting selected view in a Carousel.
     *
     * @param i position of the selected image
     */
    public void setSelectedView(int i) {
        // All flags are cleared before one is set, so at most one image is marked selected. A
        // position outside the list throws at get(i).
        for (int k = 0; k < mediaList.size(); k++) {
            mediaList.get(k).setSelected(false);
        }
        imageViewPager.setCurrentItem(i);
        mediaList.get(i).setSelected(true);
        setUpImagePreview();
    }

    /**
     * This method is Responsible for 1.Setting All Product Images in a Carousel.
     */
    public void setUpImagePreview() {
        // A new adapter is built on each call from the current flags, instead of updating the
        // existing one.
        previewAdapter = new PreviewProductImageAdaptor(context, mediaList);
        previewHorizontalScrollView.setAdapter(previewAdapter);
        previewAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, and every selection returns true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }


}
