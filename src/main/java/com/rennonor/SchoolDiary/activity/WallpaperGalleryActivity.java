/*
 * Lets the user pick a chat wallpaper from a gallery filled by ImageAdapter. A tap shows a
 * confirmation toast, saves the item's position plus one as text in the current user's
 * preferences, and closes the screen.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.adapter.ImageAdapter;

public class WallpaperGalleryActivity extends BaseActivity{
	
	Context context;
	ImageAdapter imageAdapter;
	String TAG="WallpaperGalleryActivity";
	ImageView image;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallpaper_library);
		// context must be set before showActionBar, which reads the title string through it.
		context=WallpaperGalleryActivity.this;		
		showActionBar();
	    Gallery g = (Gallery)findViewById(R.id.gallery1);
	    imageAdapter = new ImageAdapter(this); 
	    g.setAdapter(imageAdapter);
	    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView parent, View v, int position, long id) {
	       	Toast.makeText(WallpaperGalleryActivity.this,  getResources().getString(R.string.wallpaper_was_set_successfully) , Toast.LENGTH_SHORT).show();
	       	UserPreferenceManager mgr=UserPreferenceManager.Companion.forUser(loggedInUserId,context);
	       	// Positions start at 0, so the first image is stored as "1".
	       	mgr.setChatWallpaper(""+(position+1));
	       	finish();
	     }
	    });
	}

	private void showActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(context.getResources().getString(R.string.gallery));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Up finishes the screen. True is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
	}
		return true;
	}
}
