/*
 * Shows the details of one library book. init reads a book id plus title, author and type from the
 * launching Intent, so those appear at once, and onCreate then requests the full record with
 * LibraryTask.GetBookInfoTask. bookInfoListener parses the reply into BookInfo, overwrites the
 * preview fields and fills in pages, ISBN, publisher and place and date of publication. The Intent
 * comes in one of two shapes, chosen by whether the "tag_ids" extra holds a String. One shape is a
 * single LibrarySearchBook.Items under "title"; the other is a list of them with a "position" and
 * the id under "search_word".
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.async.LibraryTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.BookInfo;
import com.rennonor.SchoolDiary.pojo.LibrarySearchBook;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.util.ArrayList;

/***
 * Displays Information about selected book in library
 ***/

public class BookInformationActivity extends BaseActivity {
    TextView authorValue, isbnValue, placeOfPublication, dateOfPublication, publisherValue, titleValue, pagesValue, typeValue;
    private Toolbar toolbar;
    private Context context;
    private ProgressView progressView;
    /**
     * Id sent with the info request; set in init from either Intent shape, and 0 when
     * "search_word" is absent on the list path.
     */
    private long bookId;
    private String screen;
    /**
     * Set only on the list path; it stays null when screen is non-null, which skips the preview
     * block at the end of init.
     */
    private ArrayList<LibrarySearchBook.Items> items;
    private LibrarySearchBook.Items issuedReservedBook;
    private int position;
    TextView txtTitle, txtAuthor, txtType, txtPages, txtIsbn, txtPlaceOfPublication, txtDateOfPublication, txtPublisher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_information_activity);
        context = this;
        // init must run before the request because it sets bookId from the Intent; starting the
        // task first would send 0.
        init();
        progressView.start();
        progressView.setVisibility(View.VISIBLE);
        new LibraryTask.GetBookInfoTask(context, bookInfoListener, bookId, loggedInUserId).execute();

    }

    /***
     * Initialize views,set fonts
     ***/
    private void init() {
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView);
        toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.book_information));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        // getStringExtra returns null when the extra under this key is not a String, so this key
        // selects the path below: a String means a single book under "title", anything else is
        // read as a list.
        screen = getIntent().getStringExtra("tag_ids");
        txtTitle = findViewById(R.id.txtTitle);
        txtAuthor = findViewById(R.id.txtAuthor);
        txtType = findViewById(R.id.txtType);
        txtPages = findViewById(R.id.txtPages);
        txtIsbn = findViewById(R.id.txtIsbn);
        txtPlaceOfPublication = findViewById(R.id.txtPlaceOfPublication);
        txtDateOfPublication = findViewById(R.id.txtDateOfPublication);
        txtPublisher = findViewById(R.id.txtPublisher);

        titleValue = findViewById(R.id.titleValue);
        authorValue = findViewById(R.id.authorValue);
        typeValue = findViewById(R.id.typeValue);
        pagesValue = findViewById(R.id.pagesValue);
        isbnValue = findViewById(R.id.isbnValue);
        placeOfPublication = findViewById(R.id.placeOfPublication);
        dateOfPublication = findViewById(R.id.dateOfPublication);
        publisherValue = findViewById(R.id.publisherValue);

        FontUtils.setFont(context, txtTitle, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtAuthor, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtType, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtPages, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtIsbn, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtPlaceOfPublication, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtDateOfPublication, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, txtPublisher, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);

        FontUtils.setFont(context, titleValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, authorValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, typeValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, pagesValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, isbnValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, placeOfPublication, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, dateOfPublication, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, publisherValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);

        if (screen != null) {
            // The serialized item supplies both the preview text and, through getBookId, the id to
            // request.
            issuedReservedBook = (LibrarySearchBook.Items) getIntent().getSerializableExtra("title");
            titleValue.setText(issuedReservedBook.getTitle());
            authorValue.setText(issuedReservedBook.getAuthor());
            typeValue.setText(issuedReservedBook.getType());
            bookId = issuedReservedBook.getBookId();
        } else {
            items = (ArrayList<LibrarySearchBook.Items>) getIntent().getSerializableExtra("tag_ids");
            // position indexes into items and defaults to 0; the long under "search_word" is taken
            // as the book id.
            position = getIntent().getIntExtra("position", 0);
            bookId = getIntent().getLongExtra("search_word", 0);
            Logger.logger("items =" + new Gson().toJson(items));
            Logger.logger("itemSize =" + items.size());
            Logger.logger("position =" + position);
            Logger.logger("bookId =" + bookId);
        }
        // Preview from the list entry at position; e.g. position 2 shows the third book's title,
        // author and type until the server reply replaces them.
        if (items != null) {
            titleValue.setText(items.get(position).getTitle());
            authorValue.setText(items.get(position).getAuthor());
            typeValue.setText(items.get(position).getType());
        }
    }

    /*** Listener to parse book info JSON Output ***/
    CustomListener.StringListener bookInfoListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String json, long serverTime) {

            if (json != null) {
                progressView.stop();
                progressView.setVisibility(View.GONE);
                BookInfo bookInfo = new Gson().fromJson(json, BookInfo.class);
                // Title, author and type from the reply always overwrite the preview; pages is
                // shown through string concatenation, whatever its type.
                titleValue.setText(bookInfo.getTitle());
                authorValue.setText(bookInfo.getAuthor());
                typeValue.setText(bookInfo.getType());
                pagesValue.setText("" + bookInfo.getPages());
                // Optional fields are set only when non-null, so a missing value leaves the
                // layout's default text in place.
                if (bookInfo.getPlaceOfPublication() != null) {
                    placeOfPublication.setText(bookInfo.getPlaceOfPublication());
                }
                if (bookInfo.getPublisher() != null) {
                    publisherValue.setText(bookInfo.getPublisher());
                }
                if (bookInfo.getDateOfPublication() != null) {
                    // The publication date is reformatted by DateUtils.getFeesDate before display.
                    String dateOfPub = DateUtils.getFeesDate(bookInfo.getDateOfPublication());
                    Logger.logger("Date =" + dateOfPub);
                    dateOfPublication.setText(dateOfPub);
                }
                if (bookInfo.getIsbn() != null) {
                    isbnValue.setText(bookInfo.getIsbn());
                }
            }
        }

        // An unauthorized reply only hides the indicator; the preview fields stay and no message
        // is shown.
        @Override
        public void onUnauthorized() {
            progressView.stop();
            progressView.setVisibility(View.GONE);
        }

        // Hides the indicator and shows the server message, or a generic error string when it is
        // null.
        @Override
        public void onError(String errorMsg) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            Toast.makeText(context, errorMsg != null ? errorMsg : context.getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Up arrow finishes the activity; returning true for every item means no selection reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
