/*
 * Shows one picture full screen on black, decoded from the file path in the intent's "image_path"
 * extra and scaled to fit, and finishes on any tap. The view is built in code with no layout, and
 * the static position lives on the class rather than on an instance, so it survives this activity
 * finishing.
 */
package com.rennonor.SchoolDiary.activity;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A chat picture ("image_path") on the whole screen; a tap closes it. position is the chat row it
 * was opened from, so the chat can scroll back there.
 */
public class ImageZomentActivity extends AppCompatActivity {
    public static int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // screen plain black instead of failing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("image_path")));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
    }
}
