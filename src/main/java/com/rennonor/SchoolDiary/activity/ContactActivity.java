/*
 * Loads the user's contacts once in onCreate into contacts. It shows in shown those whose full
 * name contains the search text, ignoring case. The adapter is built over shown itself, so filter
 * clears and refills that list in place and then notifies the adapter; assigning a new list would
 * leave the adapter on the old one. Every text change and every fetch result runs filter, so a
 * query typed during loading is applied when the contacts arrive.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v3.ProfileDetailsActivity;
import com.rennonor.SchoolDiary.async.ContactHandlerTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Tag;

import java.util.ArrayList;

/**
 * The school's contacts, searchable by name; a tap opens the contact's profile.
 */
public class ContactActivity extends BaseActivity {

    /**
     * All fetched contacts. The list is cleared and refilled on each successful fetch.
     */
    private final ArrayList<MyContact> contacts = new ArrayList<>();
    /**
     * The rows on screen: always a subset of contacts, in the same order. Click positions and
     * getView index into this list.
     */
    private final ArrayList<MyContact> shown = new ArrayList<>();
    private ArrayAdapter<MyContact> adapter;
    private ProgressBar progressBar;
    private EditText searchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.contactProgress);
        searchBar = findViewById(R.id.contactSearch);
        ListView listView = findViewById(R.id.contactList);
        adapter = new ArrayAdapter<MyContact>(this, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates the two-line row and puts the item's toString in text1.
                // Both lines are then overwritten.
                View row = super.getView(position, convertView, parent);
                MyContact contact = shown.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(name(contact));
                ((TextView) row.findViewById(android.R.id.text2)).setText(contact.getChildrenDetails() != null ? contact.getChildrenDetails() : contact.getRole());
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the contact from shown, because the position counts filtered rows rather
                // than all contacts.
                startActivity(new Intent(ContactActivity.this, ProfileDetailsActivity.class).putExtra("contact_details", shown.get(position)));
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        new ContactHandlerTask.ContactFetch(contactListener, loggedInUserId).execute();
    }

    private static String name(MyContact contact) {
        // A null last name gives just the first name, with no trailing space.
        return contact.getFirstName() + (contact.getLastName() != null ? " " + contact.getLastName() : "");
    }

    private void filter() {
        // An empty query matches every name, since every string contains the empty string, so
        // clearing the box shows all contacts again.
        String query = searchBar.getText().toString().toLowerCase();
        shown.clear();
        for (MyContact contact : contacts) {
            // The match can fall anywhere in the first-plus-last text, so a query can hit the last
            // name or even the space between the two names.
            if (name(contact).toLowerCase().contains(query)) {
                shown.add(contact);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private final CustomListener.ContactFetchListener contactListener = new CustomListener.ContactFetchListener() {
        @Override
        public void onSuccess(ArrayList<MyContact> contactList, ArrayList<Tag> tagList, long forUserId) {
            progressBar.setVisibility(View.GONE);
            contacts.clear();
            contacts.addAll(contactList);
            // Applies the current search text to the new list instead of showing every contact.
            filter();
        }

        @Override
        public void onError(String error, long forUserId) {
            progressBar.setVisibility(View.GONE);
            // Uses the generic message when the error text is null. The list keeps whatever it
            // showed before.
            Toast.makeText(ContactActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, which marks any menu selection as handled here.
        return true;
    }
}
