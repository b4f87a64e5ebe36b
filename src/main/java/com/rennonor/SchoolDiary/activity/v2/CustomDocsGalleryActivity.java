/*
 * Lets the user choose PDF or audio files on a single-page pager and returns the chosen files to
 * the caller. init reads the "tag_ids" type, reuses the page fragment the system restored or
 * creates one, sets the toolbar title and finds the views; loadDocs then puts that fragment in the
 * adapter, so init must run first. The update menu item collects the fragment's selected files and
 * finishes with RESULT_OK and "selected_array", or shows a toast when nothing is selected.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.fragments.CustomDocsFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomDocsGalleryActivity extends BaseFragmentActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private Context context;
    private String docType;
    private Toolbar toolbar;
    private CustomDocsFragment docsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.custom_docs_gallery_activity);
        init();
        loadDocs();
    }

    private void loadDocs() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // If the type was neither "PDF" nor "Audio" and nothing was restored, docsFragment is null
        // and the pager has no page.
        if (docsFragment != null) {
            adapter.addFragment(docsFragment, getResources().getString(R.string.pdf));
        }
        viewPager.setAdapter(adapter);
    }
    private void init() {
        // The caller must supply a "tag_ids" string extra. getExtras() returns null when the
        // intent has no extras, and a null docType fails at the comparisons below.
        docType=getIntent().getExtras().getString("tag_ids");

        // The comparison is case-sensitive; only "PDF" and "Audio" create a fragment, while the
        // title falls back to the attachment string.
        // After a rotation the pager shows the page that the system recreated, so the files are
        // taken from that one.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.rennonor.npsdiary.R.id.viewPager + ":0");
        if (restored != null) {
            docsFragment = (CustomDocsFragment) restored;
        } else if (docType.equals("PDF")){
            docsFragment=new CustomDocsFragment(context,"PDF");
        }else if (docType.equals("Audio")){
            docsFragment=new CustomDocsFragment(context,"Audio");

        }
        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        String title =null;
          if (docType.equals("PDF")){
              title =getResources().getString(R.string.pdf);
        }else if (docType.equals("Audio")){
            title =getResources().getString(R.string.audio);

        }  else {
              title =getResources().getString(R.string.attachment);

          }
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        viewPager = (ViewPager) findViewById(com.rennonor.npsdiary.R.id.viewPager);
        tabLayout = (TabLayout) findViewById(com.rennonor.npsdiary.R.id.tabs);
        // There is only one page, so the tab strip stays hidden.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_loader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.action_update:
                getAllFiles();
                break;
        }
        return true;
    }
    public void getAllFiles(){
        // Stays empty when there is no fragment, so the empty case below handles it. The ArrayList
        // is Serializable, which lets it travel as an intent extra.
        List allSelectedFile = new ArrayList();

        if (docsFragment != null) {
            allSelectedFile.addAll(docsFragment.getAllSelectedFile());
        }

        // With no selection the activity stays open and shows a toast. With at least one file, the
        // list is returned and the activity closes.
        if (allSelectedFile.size()>0){
            Intent data=new Intent();
            data.putExtra("selected_array", (Serializable) allSelectedFile);
            setResult(Activity.RESULT_OK,data);
            finish();
        }else {
            Toast.makeText(context, context.getResources().getString(R.string.please_select_atleast_one_file), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
