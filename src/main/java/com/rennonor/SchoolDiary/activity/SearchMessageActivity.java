/*
 * Runs the search when the keyboard's search action fires: for each stored wall thread it scans
 * that thread's stored chat messages and keeps the first one whose text contains the query,
 * ignoring case. found and rows are parallel lists with one thread and one display line per hit,
 * so a tapped position indexes both. query keeps the last searched text, so the opened thread can
 * mark it.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.pojo.WallResponse;

import java.util.ArrayList;

/**
 * Searches the stored wall threads for a message containing the typed words (ignoring case). A hit
 * opens its thread with the words marked.
 */
public class SearchMessageActivity extends BaseActivity {
    /**
     * Always the same length as rows; entry i of one belongs to entry i of the other.
     */
    private final ArrayList<Wall> found = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Replaced on every search, including an empty one.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_message);
        Toolbar toolbar = findViewById(R.id.searchMessageToolbar);
        toolbar.setTitle(R.string.wall_approve_search_hint);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView listView = findViewById(R.id.searchMessageList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchMessageActivity.this, WallCommentListActivity.class);
                intent.putExtra("wall_details", found.get(position));
                intent.putExtra("SEARCH_TEXT", query);
                startActivity(intent);
            }
        });
        ((EditText) findViewById(R.id.searchMessageText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; other editor actions go on to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String text) {
        query = text;
        found.clear();
        rows.clear();
        // An empty query clears the results and shows the empty view without reading the database.
        if (!text.isEmpty()) {
            for (Wall wall : db.getAllWallItems()) {
                for (WallResponse response : db.getAllChatDetails(wall.getThreadId())) {
                    // Both sides are lowercased, so "Exam" matches "exam"; messages with null text
                    // are skipped.
                    if (response.getText() != null && response.getText().toLowerCase().contains(text.toLowerCase())) {
                        found.add(wall);
                        // Without a creator, the row is the message text alone.
                        String name = response.getCreatedBy() != null ? response.getCreatedBy().getFirstName() + ": " : "";
                        rows.add(name + response.getText());
                        // Stopping at the first match lists each thread once: a thread with three
                        // matching messages gives one row, the first match in getAllChatDetails
                        // order.
                        break;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view shows whenever nothing matched, including after an empty query.
        findViewById(R.id.searchMessageEmpty).setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
