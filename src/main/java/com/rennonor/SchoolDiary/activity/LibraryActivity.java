/*
 * Builds the library home: a search box that hands the trimmed query to SearchBookActivity, a
 * history button, and two lists for issued and reserved books. Both lists are fetched again in
 * every onResume through LibraryTask, each with its own BooksListener that empties and refills the
 * matching ArrayList and then tells its adapter. Each adapter wraps the very list object its
 * listener fills, so the lists are only ever changed in place. Tapping a reserved row offers
 * details or unreserving, and a successful unreserve fetches only the reserved list again.
 */
package com.rennonor.SchoolDiary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.async.LibraryTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.LibrarySearchBook;

import java.util.ArrayList;

/**
 * Library home: search the catalogue, the issue history, the books issued to the user and the
 * books they reserved; a reserved book can be released.
 */
public class LibraryActivity extends BaseActivity {

    /**
     * The final lists are shared by reference with their adapters and listeners, so their contents
     * change but the objects do not.
     */
    private final ArrayList<LibrarySearchBook.Items> issued = new ArrayList<>();
    private final ArrayList<LibrarySearchBook.Items> reserved = new ArrayList<>();
    private BookListAdapter issuedAdapter, reservedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.library_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText search = findViewById(R.id.librarySearch);
        findViewById(R.id.btnLibrarySearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or all-space query does nothing; only the trimmed text is sent.
                if (search.getText().toString().trim().length() > 0) {
                    startActivity(new Intent(LibraryActivity.this, SearchBookActivity.class).putExtra("search_word", search.getText().toString().trim()));
                }
            }
        });
        findViewById(R.id.btnLibraryHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LibraryActivity.this, BookHistoryActivity.class));
            }
        });
        // The adapters are created here because onResume, which always runs after onCreate, passes
        // them to the listeners.
        issuedAdapter = new BookListAdapter(issued);
        reservedAdapter = new BookListAdapter(reserved);
        ListView issuedList = findViewById(R.id.issuedList);
        ListView reservedList = findViewById(R.id.reservedList);
        issuedList.setAdapter(issuedAdapter);
        reservedList.setAdapter(reservedAdapter);
        issuedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The book item itself goes in the "title" extra, so the details screen gets the
                // whole item and not just its title.
                startActivity(new Intent(LibraryActivity.this, BookInformationActivity.class)
                        .putExtra("tag_ids", "library").putExtra("title", issued.get(position)));
            }
        });
        reservedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is final so the dialog callback can read it later; the row is looked up
                // in reserved again when the dialog item is clicked.
                new AlertDialog.Builder(LibraryActivity.this)
                        .setTitle(reserved.get(position).getTitle())
                        .setItems(new String[]{getString(R.string.book_information), getString(R.string.library_unreserve)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is 0 for book information and 1 for unreserve, in the
                                // order of the array above.
                                if (which == 0) {
                                    startActivity(new Intent(LibraryActivity.this, BookInformationActivity.class)
                                            .putExtra("tag_ids", "library").putExtra("title", reserved.get(position)));
                                } else {
                                    // Unreserves by the book's id for the logged-in user; the
                                    // answer comes back to unreserveListener.
                                    new LibraryTask.UnReserveBookTask(unreserveListener, reserved.get(position).getBookId(), loggedInUserId).execute();
                                }
                            }
                        }).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching again on every resume refreshes both lists after the user comes back from the
        // details, search or history screens.
        new LibraryTask.GetIssuedBooksTask(new BooksListener(issued, issuedAdapter), loggedInUserId).execute();
        new LibraryTask.GetReservedBooksTask(new BooksListener(reserved, reservedAdapter), loggedInUserId).execute();
    }

    private class BookListAdapter extends ArrayAdapter<LibrarySearchBook.Items> {
        private final ArrayList<LibrarySearchBook.Items> books;

        BookListAdapter(ArrayList<LibrarySearchBook.Items> books) {
            // text1 is the field ArrayAdapter fills by default; getView then overwrites it with
            // the title and sets text2 to the author.
            super(LibraryActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, books);
            this.books = books;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the two-line row and puts the item's toString() in
            // text1, which the next line replaces.
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(android.R.id.text1)).setText(books.get(position).getTitle());
            ((TextView) row.findViewById(android.R.id.text2)).setText(books.get(position).getAuthor());
            return row;
        }
    }

    /**
     * Fills one list from {"items":[...]}.
     */
    private class BooksListener implements CustomListener.StringListener {
        private final ArrayList<LibrarySearchBook.Items> books;
        private final BookListAdapter adapter;

        BooksListener(ArrayList<LibrarySearchBook.Items> books, BookListAdapter adapter) {
            this.books = books;
            this.adapter = adapter;
        }

        @Override
        public void onSuccess(String response, long forUserId) {
            // Gson returns null for an empty response, and the list is cleared either way, so a
            // response with no items leaves an empty list rather than stale rows.
            LibrarySearchBook result = new Gson().fromJson(response, LibrarySearchBook.class);
            books.clear();
            if (result != null && result.getItemses() != null) {
                books.addAll(result.getItemses());
            }
            // The adapter must be told after the shared list changes, or the ListView keeps
            // drawing the old rows.
            adapter.notifyDataSetChanged();
        }

        /**
         * Errors and unauthorized answers are ignored, so the list keeps whatever it showed
         * before.
         */
        @Override
        public void onError(String error) {
        }

        @Override
        public void onUnauthorized() {
        }
    }

    /**
     * One listener serves every unreserve request from this screen.
     */
    private final CustomListener.StringListener unreserveListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String response, long forUserId) {
            Toast.makeText(LibraryActivity.this, R.string.library_unreserved, Toast.LENGTH_SHORT).show();
            // Only the reserved list is fetched again; the issued list stays as it was.
            new LibraryTask.GetReservedBooksTask(new BooksListener(reserved, reservedAdapter), loggedInUserId).execute();
        }

        @Override
        public void onError(String error) {
            // Shows the server's message when there is one, otherwise the generic error text.
            Toast.makeText(LibraryActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnauthorized() {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }
}
