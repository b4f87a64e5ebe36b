/*
 * onCreate decides once whether the user is a branch admin, from the stored role compared without
 * case, and gives that flag to the adapter and the menu. The list is fetched again in every
 * onResume, so returning from the add or edit screen shows the saved change without any result
 * handling. Each reply replaces the whole list, and an empty or null reply leaves the empty view
 * showing.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.adapter.ExternalLinksAdapter;
import com.rennonor.SchoolDiary.async.UserTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.ExternalLinks;

import java.util.ArrayList;
import java.util.List;

/**
 * The school's external links. A branch admin adds one from the menu, edits one from its row and
 * deletes one with a long press.
 */
public class ExternalLinksActivity extends BaseActivity {

    /**
     * Shared with the adapter, so it is cleared and refilled in place and never reassigned.
     */
    private final ArrayList<ExternalLinks> links = new ArrayList<>();
    private ExternalLinksAdapter adapter;
    private boolean isAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_links);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.external_links);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any other role, or a null one, gives false; calling equalsIgnoreCase on the literal
        // cannot throw for null.
        isAdmin = "branchAdmin".equalsIgnoreCase(UserPreferenceManager.Companion.forUser(loggedInUserId, this).getUserRole());
        adapter = new ExternalLinksAdapter(this, links, isAdmin, loggedInUserId);
        ListView list = findViewById(R.id.externalLinksList);
        // The empty view shows whenever links is empty, including before the first reply arrives.
        list.setEmptyView(findViewById(R.id.txtNoData));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new UserTask.GetAllExternalLinksList(this, linksListener, loggedInUserId).execute();
    }

    private final CustomListener.ExternalLinksListener linksListener = new CustomListener.ExternalLinksListener() {
        @Override
        public void onSuccess(String response) {
            // Gson returns null for an empty body or a literal null, which is why the null check
            // below is needed.
            List<ExternalLinks> result = new Gson().fromJson(response, new TypeToken<ArrayList<ExternalLinks>>() {
            }.getType());
            links.clear();
            if (result != null) {
                links.addAll(result);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error) {
            // On error the previous list stays on screen.
            Toast.makeText(ExternalLinksActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isAdmin) {
            // The add item is built in code and only for admins. onCreateOptionsMenu runs after
            // onCreate, so isAdmin is already set.
            menu.add(Menu.NONE, R.id.action_add_link, Menu.NONE, R.string.external_links_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_add_link) {
            startActivity(new Intent(this, ExternalLinksAddActivity.class));
        }
        return true;
    }
}
