/*
 * Runs a two-step image pick for a caller. It opens AlbumSelectActivity (request 6, at most 10
 * images) and turns the chosen images into CustomGallery entries, then passes them as JSON to
 * ImagePreviewActivity (request 11) along with the "NEEDTEXT" flag and the "tag_ids" text it
 * received. The preview's "ACTION" extra decides the next step: 1 returns the final paths and
 * text, 2 reopens the album picker, and 3 returns RESULT_CANCELED. A non-OK result from either
 * step finishes without calling setResult.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.pojo.CustomGallery;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Logger;

import java.util.ArrayList;

public class CustomGalleryActivity extends BaseActivity {

    private boolean needText;
    private String action;
    private String textFromMessage;
    public static ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery_activity);
        // Read once here and forwarded unchanged to each preview launch, including those after the
        // user picks again.
        needText = getIntent().getBooleanExtra("NEEDTEXT", false);
        textFromMessage = getIntent().getStringExtra("tag_ids");
        Common.INSTANCE.showActionBar(this, "Gallery", null);
        action = this.getIntent().getAction();
        if (action == null) {
            finish();
        }

        Intent intent = new Intent(this, AlbumSelectActivity.class);
        //set limit on number of images that can be selected
        intent.putExtra("limit", 10);
        startActivityForResult(intent, 6);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logger("onActivityResult of CustomGallery");
        // Back or cancel in either child screen ends this activity. With no setResult call, the
        // caller receives RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6: // album selection
                    //The array list has the image paths of the selected images
                    ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                    ArrayList<CustomGallery> selectedList = new ArrayList();
                    // Each picked image becomes a selected entry that carries its file path.
                    for (Image path : images) {
                        CustomGallery customGallery = new CustomGallery();
                        customGallery.setSeleted(true);
                        customGallery.setSdcardPath(path.path);
                        int index = path.name.length();
                        customGallery.setDirectoryName(path.path.substring(0, index + 1));
                        selectedList.add(customGallery);
                    }
                    // send selected images
                    Intent intent = new Intent(this, ImagePreviewActivity.class);
                    intent.putExtra("NEEDTEXT", needText);
                    intent.putExtra("tag_ids", textFromMessage);
                    // The list travels as a Gson JSON string, not as parcelables, so the preview
                    // must parse it back.
                    intent.putExtra("selected_array", new Gson().toJson(selectedList));
                    startActivityForResult(intent, 11);
                    break;
                case 11: // image preview

                    // A missing "ACTION" reads as 0 and falls to the default case, which only logs
                    // and leaves this activity open.
                    switch (data.getIntExtra("ACTION", 0)) {

                        case 3: // back
                            setResult(Activity.RESULT_CANCELED, new Intent());
                            finish();
                            break;
                        case 2: // pick images again
                                    Intent intent1 = new Intent(this, AlbumSelectActivity.class);
                                    //set limit on number of images that can be selected
                                    intent1.putExtra("limit", 10);
                                    startActivityForResult(intent1, 6);
                            break;
                        case 1: // done

                            // Returns the paths and the text from the preview, not the album's
                            // original list.
                            ArrayList<String> aa = data.getStringArrayListExtra("all_path");
                            Intent intents = new Intent().putExtra("all_path", aa);
                            intents.putExtra("TEXT", data.getStringExtra("TEXT"));
                            setResult(Activity.RESULT_OK, intents);
                            finish();
                            break;
                        default:
                            Logger.logger("YES default");
                            break;
                    }
                    break;
                default:
                    Logger.logger("onActivityResult of CustomGallery default");
                    break;
            }


        } else {
            finish();
        }

    }


}
