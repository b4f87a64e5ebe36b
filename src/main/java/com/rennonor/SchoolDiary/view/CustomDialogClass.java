/*
 * A dialog that shows a bitmap with an optional title and offers send and cancel buttons. Both
 * buttons close the dialog first; send then forwards the same click to the activity, which must
 * implement View.OnClickListener or the cast throws. The views are filled only in onCreate, so
 * changing the fields after the dialog is shown has no effect.
 */
package com.rennonor.SchoolDiary.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennonor.SchoolDiary.R;

/**
 * Preview of a picked image before it is sent. Send hands the click (R.id.btnSendImage) to the
 * activity, which must be a View.OnClickListener; isShow shows the title above the picture.
 */
public class CustomDialogClass extends Dialog implements View.OnClickListener {
    private Activity activity;
    private Bitmap bitmap;
    private String title;
    private boolean isShow;

    public CustomDialogClass(Activity activity, Bitmap bitmap, String title, boolean isShow) {
        super(activity);
        this.activity = activity;
        this.bitmap = bitmap;
        this.title = title;
        this.isShow = isShow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_class);
        TextView titleView = findViewById(R.id.customDialogTitle);
        titleView.setText(title);
        // The title text is always set; isShow only decides whether it takes space.
        titleView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.customDialogImage)).setImageBitmap(bitmap);
        findViewById(R.id.btnSendImage).setOnClickListener(this);
        findViewById(R.id.customDialogCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing before forwarding means the activity's handler runs with the dialog already
        // closed.
        dismiss();
        // Cancel only dismisses; send passes the send button itself, so the activity can tell it
        // apart by its id.
        if (v.getId() == R.id.btnSendImage) {
            ((View.OnClickListener) activity).onClick(v);
        }
    }
}
