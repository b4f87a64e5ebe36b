/*
 * Shows the picked image paths in a grid and reports the user's choice back to the caller as a
 * result Intent. onCreate decodes the JSON list once into paths; the grid adapter reads that list
 * and a long press shrinks it in place. Every exit runs through answer, which sets the result and
 * finishes: both buttons, back and home. Only action 1 carries the remaining paths and the
 * caption.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.CustomGallery;

import java.util.ArrayList;

/**
 * Preview of the images picked in CustomGalleryActivity ("selected_array", JSON), with a caption
 * when "NEEDTEXT" is set. It answers "ACTION" 1 (send "all_path" and "TEXT"), 2 (pick again) or 3
 * (back). A long press drops an image.
 */
public class ImagePreviewActivity extends AppCompatActivity {

    /**
     * Grid order follows this list. Removing one index shifts every later image down by one.
     */
    private final ArrayList<String> paths = new ArrayList<>();
    /**
     * answer always reads this field, even when it is hidden. It then holds the prefilled text, or
     * nothing.
     */
    private EditText caption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.image_preview_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing or empty extra makes Gson return null, which leaves paths empty and the grid
        // blank.
        ArrayList<CustomGallery> selected = new Gson().fromJson(getIntent().getStringExtra("selected_array"), new TypeToken<ArrayList<CustomGallery>>() {
        }.getType());
        if (selected != null) {
            for (CustomGallery gallery : selected) {
                paths.add(gallery.getSdcardPath());
            }
        }
        caption = findViewById(R.id.previewCaption);
        caption.setVisibility(getIntent().getBooleanExtra("NEEDTEXT", false) ? View.VISIBLE : View.GONE);
        // TextView treats a null text as empty, so a missing "tag_ids" leaves the caption blank.
        caption.setText(getIntent().getStringExtra("tag_ids"));

        GridView grid = findViewById(R.id.previewGrid);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell only when it is an ImageView. Each cell is full column
                // width and a fixed 300 pixels high.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImagePreviewActivity.this);
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Glide loads asynchronously into the given view and replaces any earlier request
                // on a recycled view, so a reused cell does not show the old image.
                Glide.with(ImagePreviewActivity.this).load(paths.get(position)).into(image);
                return image;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId returns the position, so item ids of all later images change after
                // every removal.
                paths.remove(position);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        findViewById(R.id.btnPreviewMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(2);
            }
        });
        findViewById(R.id.btnPreviewSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send with every image removed is reported as "pick again" (2) instead of an
                // empty send.
                if (paths.isEmpty()) {
                    answer(2);
                } else {
                    answer(1);
                }
            }
        });
    }

    private void answer(int action) {
        Intent data = new Intent().putExtra("ACTION", action);
        if (action == 1) {
            // Passes the same list the grid used, so the caller gets exactly the images left after
            // long presses.
            data.putStringArrayListExtra("all_path", paths);
            data.putExtra("TEXT", caption.getText().toString());
        }
        // All three actions use RESULT_OK. The caller must read "ACTION" to tell send, pick again
        // and back apart.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is reported as action 3 instead of leaving the result canceled.
        answer(3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            answer(3);
        }
        return true;
    }
}
