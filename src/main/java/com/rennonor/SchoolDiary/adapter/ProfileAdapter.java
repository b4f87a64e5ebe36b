/*
 * Creates one ImageView page per ProfileData. Each page loads an existing local photo file, else
 * an http photo, else the default avatar. A tap records the page and opens a two-choice dialog,
 * and both choices hand off to another activity for a result. That result returns to the host
 * activity, not here: this adapter only sets selectedPos and, for the camera, the target path on
 * the host before the camera starts.
 */
package com.rennonor.SchoolDiary.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.pojo.ProfileData;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Home header pages, one photo per profile (the user, or a parent's children). A tap offers to
 * replace the photo from the gallery (request 2) or the camera (request 1, into the host's
 * imageFilePath); selectedPos tells the host whose photo it is.
 */
public class ProfileAdapter extends PagerAdapter {
    /**
     * Static, so it outlives the adapter; it keeps the last tapped page until another tap, for
     * whichever code reads it when the picture comes back.
     */
    public static int selectedPos;

    private Activity activity;
    private ArrayList<ProfileData> profiles;
    private long loggedInUserId;

    public ProfileAdapter(Activity activity, ArrayList<ProfileData> profiles, long loggedInUserId) {
        this.activity = activity;
        this.profiles = profiles;
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key is the ImageView itself, as returned from instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A fresh view is built for each page and nothing is recycled; destroyItem removes it from
        // the container.
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = profiles.get(position).getImagePath();
        // A path that is neither an existing file nor starts with http falls through to the
        // default avatar.
        if (path != null && new File(path).exists()) {
            // NO_CACHE skips Picasso's memory cache, so a photo rewritten at the same path is read
            // again instead of showing the old bitmap. fit() delays the load until the view has
            // been measured.
            Picasso.get().load(new File(path)).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerCrop().placeholder(R.drawable.user_avatar_50).into(imageView);
        } else if (path != null && path.startsWith("http")) {
            Picasso.get().load(path).placeholder(R.drawable.user_avatar_50).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.user_avatar_50);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the page index captured when the page was built. Because
                // getItemPosition returns POSITION_NONE, pages are rebuilt after a data change, so
                // this index keeps matching the current list.
                selectedPos = position;
                choosePicture();
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * A rebuilt list shows at once instead of keeping the old pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private void choosePicture() {
        new AlertDialog.Builder(activity).setItems(R.array.choose_profile_pic, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 of the choose_profile_pic array picks from the gallery; any other item
                // uses the camera.
                if (which == 0) {
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
                } else {
                    // Each capture gets a name built from the current time, so earlier photos are
                    // kept; mkdirs creates the folder so the file can be written there.
                    File file = new File(Environment.getExternalStorageDirectory().getPath()
                            + "/School Diary/Media/School Diary Images/profile_" + System.currentTimeMillis() + ".jpg");
                    file.getParentFile().mkdirs();
                    // The path is recorded before the camera starts because the camera writes to
                    // the URI and gives no path back; hosts other than HomeActivity get no path.
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).imageFilePath = file.getPath();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.rennonor.npsdiary.provider", file));
                    // The write grant lets the camera app store the picture through the
                    // FileProvider URI.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivityForResult(intent, 1);
                }
            }
        }).show();
    }
}
