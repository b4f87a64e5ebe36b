/*
 * Lets the user pick a message recipient. onCreate starts a contact fetch, and
 * contactFetchListener stores the returned contacts and tags locally. The listener then rebuilds
 * two parallel lists, recipients and rows, which must stay index-aligned because the tapped row's
 * position picks the recipient. Subclasses narrow what is listed through showContact and showTags.
 * Picking a recipient passes the incoming extras on to the thread screen, sets the result to OK
 * and closes this screen.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity;
import com.rennonor.SchoolDiary.async.ContactHandlerTask;
import com.rennonor.SchoolDiary.dbflow.DBQuerys;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Tag;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Whom to write to: the user's groups (staff only) and contacts, fetched afresh and stored. The
 * pick opens a new thread to that contact or group; with "forword" the forwarded message is sent
 * at once. "child_details" is passed on for parents.
 */
public class TagsContactsListActivity extends BaseActivity {
    /**
     * Holds the tags and contacts in the same order as rows; both lists are cleared and refilled
     * together so their positions match.
     */
    private final ArrayList<Serializable> recipients = new ArrayList<>();
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_approve_list);
        Toolbar toolbar = findViewById(R.id.wallApproveToolbar);
        toolbar.setTitle(R.string.tags_contacts_title);
        // Present only when the screen is opened for a child. Its name becomes the subtitle, and
        // the child is passed on when a recipient is picked.
        Child child = (Child) getIntent().getSerializableExtra("child_details");
        if (child != null) {
            toolbar.setSubtitle(child.getFullName());
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView listView = findViewById(R.id.wallApproveList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(recipients.get(position));
            }
        });
        // The list starts empty and fills only when the fetch answers contactFetchListener.
        new ContactHandlerTask.ContactFetch(contactFetchListener, loggedInUserId).execute();
    }

    /**
     * Parents write to staff only.
     */
    protected boolean showContact(MyContact contact) {
        // Non-parents see every contact, and a parent sees every contact whose role is not "user"
        // in any case. A contact with a null role is shown, because equalsIgnoreCase(null) is
        // false.
        return !isParent() || !"user".equalsIgnoreCase(contact.getRole());
    }

    protected boolean showTags() {
        return !isParent();
    }

    protected boolean isParent() {
        // The role is read from the logged-in user's preferences on every call, so building the
        // list reads it once per contact and once for the tags.
        return UserPreferenceManager.Companion.forUser(loggedInUserId, this).getUserRole().equalsIgnoreCase("user");
    }

    private final CustomListener.ContactFetchListener contactFetchListener = new CustomListener.ContactFetchListener() {
        @Override
        public void onSuccess(ArrayList<MyContact> contacts, ArrayList<Tag> tags, long forUserId) {
            // Contacts, with child details attached, and tags are written to the local database
            // before the visible list is built.
            DBQuerys.addAllContact(IOUtils.getContactWithChildDetails(contacts), TagsContactsListActivity.this, forUserId);
            db.addTags(tags, false);
            recipients.clear();
            rows.clear();
            // Groups come first, as "# " plus the name plus " (n)" for a tag with n members; a tag
            // whose member list is null shows no count.
            if (showTags()) {
                for (Tag tag : tags) {
                    recipients.add(tag);
                    rows.add("# " + tag.getName() + (tag.getMembers() != null ? " (" + tag.getMembers().size() + ")" : ""));
                }
            }
            for (MyContact contact : contacts) {
                // The user's own entry is skipped. A row is the first name, a space, the last name
                // when present, and " (role)" when a role is present.
                if (contact.getId() != loggedInUserId && showContact(contact)) {
                    recipients.add(contact);
                    rows.add(contact.getFirstName() + " " + (contact.getLastName() != null ? contact.getLastName() : "")
                            + (contact.getRole() != null ? " (" + contact.getRole() + ")" : ""));
                }
            }
            adapter.notifyDataSetChanged();
            // The empty view appears whenever nothing passed the filters, including when the
            // server returned no contacts and no shown tags.
            findViewById(R.id.wallApproveEmpty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onError(String error, long forUserId) {
            // On failure the lists are left as they were, and only the server's message, or a
            // generic one, is shown.
            Toast.makeText(TagsContactsListActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * intentNewThread is true exactly when a "forword" extra is present. That extra is copied as
     * it is, even when it is null.
     */
    private void open(Serializable recipient) {
        Intent intent = new Intent(this, WallCommentListActivity.class);
        intent.putExtra("intentNewThread", getIntent().getSerializableExtra("forword") != null);
        intent.putExtra("contact_details", recipient);
        if (getIntent().hasExtra("child_details")) {
            intent.putExtra("child_details", getIntent().getSerializableExtra("child_details"));
        }
        intent.putExtra("forword", getIntent().getSerializableExtra("forword"));
        startActivity(intent);
        // RESULT_OK tells the caller a recipient was chosen; finishing removes this screen, so
        // going back from the thread skips it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, but only Up closes the screen.
        return true;
    }
}
