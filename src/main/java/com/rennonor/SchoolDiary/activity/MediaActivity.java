/*
 * Shows the signed-in user's downloaded files as a date-grouped grid with a date header above each
 * group, filterable as all, documents only or media only, and searchable by file name. On create,
 * a runnable posted to a main-thread handler gathers entries from the database, fee receipts, exam
 * reports, birthday greeting images and daycare photos, merges entries that share a path, drops
 * entries whose file is missing, and stores the result in the static mediaList. getSortedList
 * sorts the list and cuts it into day buckets, and addMockList turns the buckets into header and
 * grid rows on the adapter. The filter buttons, onResume and the search box all clear the adapter
 * and rebuild the rows from mediaList, so they show nothing until loading has filled it.
 */
package com.rennonor.SchoolDiary.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.adapter.MediaGridListAdapter;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.pojo.FeesData;
import com.rennonor.SchoolDiary.pojo.MediaDetails;
import com.rennonor.SchoolDiary.pojo.MediaGridItem;
import com.rennonor.SchoolDiary.pojo.MediaHeaderItem;
import com.rennonor.SchoolDiary.pojo.MediaItem;
import com.rennonor.SchoolDiary.pojo.Payment;
import com.rennonor.SchoolDiary.pojo.UserResponse;
import com.rennonor.SchoolDiary.tasks.MediaTask;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;
import com.rennonor.SchoolDiary.util.MediaSortUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaActivity extends BaseFragmentActivity {
    /**
     * Column count for the GridLayoutManager and the adapter, so the grid is five cells wide.
     */
    private static final int DEFAULT_SPAN_COUNT = 5;
    public Context context;
    private RecyclerView mRecyclerView;
    /**
     * Row list handed to every adapter instance; addMockList reads it at the adapter's item count
     * to find the last row added, so the two are expected to stay in step.
     */
    private List<MediaItem> mItemList = new ArrayList<>();
    private MediaGridListAdapter mAdapter;
    private SearchView searchView;
    /**
     * Static, so it is shared by all instances of this screen and outlives any one of them; the
     * null checks in onResume and refreshList guard the window before the first load finishes.
     */
    private static ArrayList<MediaDetails> mediaList;
    /**
     * Subset of mediaList whose file names match the current search text, rebuilt on every query
     * change.
     */
    private ArrayList<MediaDetails> mediaListFinal;
    private MediaTask mediaTask = new MediaTask();
    private GridLayoutManager gridLayoutManager;
    private Button buttonAll, buttonMedia, buttonDocs;
    /**
     * Which filter button owns the pressed look; each touch listener only re-presses its button
     * once its flag is true, and the shown code only ever sets these flags to true.
     */
    private boolean buttonMediaState = false, buttonAllState = true, buttonDocsState = false;
    private MediaDetails details;
    private Handler handler;
    private SqliteHelper.DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);
        context = this;
        init();
        Common.INSTANCE.showActionBar(this, getResources().getString(R.string.my_downloads), null);
        handler = new Handler();

        try {
            // Opens the user's database handle early; the posted runnable fetches it again before
            // any query, so a failure here is only logged.
            db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The thread only posts a runnable to a Handler created on the main thread, so the queries
        // run on the main looper after onCreate returns, by which time mAdapter below has been
        // assigned.
        Thread thread = new Thread() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SqliteHelper sqliteHelper = AppRennonor.getSqliteHelper(loggedInUserId);
                            db = sqliteHelper.mOpenHelper;

                            mediaList = db.getAllMediaPaths();
                            mediaList.addAll(db.getAllChannelMediaPaths());
                            mediaList.addAll(getMediaFromFees());
                            mediaList.addAll(db.getExamReportMediaPaths());
                            mediaList.addAll(getBirthdayInMedia());

                            ArrayList<MediaDetails> tempMediaList = mediaTask.getDaycarePhotosMediaPaths(loggedInUserId);
                            mediaList.addAll(tempMediaList);

                            // Merges duplicates by path and keeps only files present on disk
                            // before anything is grouped or shown.
                            mediaList = refineList(mediaList);

                            // Clears the rows of the adapter built in onCreate, then fills it with
                            // every type (all=true, docs=false).
                            mAdapter.clearAllData();
                            configViews(getSortedList(mediaList), false, true);
                            Logger.logger("Looper");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
        };

        thread.start();

        // Built with whatever mediaList holds at this moment, possibly null on a first launch; the
        // rows arrive later through addItem from the posted runnable.
        mAdapter = new MediaGridListAdapter(this, mItemList, gridLayoutManager, DEFAULT_SPAN_COUNT, mediaList, loggedInUserId);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();


    }


    private void init() {
        mRecyclerView = (RecyclerView) findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRecyclerView.setHasFixedSize(true);


        buttonAll = (Button) findViewById(R.id.buttonAll);
        buttonMedia = (Button) findViewById(R.id.buttonMedia);
        buttonDocs = (Button) findViewById(R.id.buttonDocs);

        // The All filter starts selected, so its button is drawn pressed from the start.
        if (buttonAllState) {
            buttonAll.setPressed(true);
        }


        gridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        buttonClickListeners();


    }

    /**
     * Turns each fee payment that has a locally saved receipt into a PDF entry, using the paid
     * date as its timestamp so it sorts among the other media. Payments without a local receipt
     * are skipped, and a null child list gives an empty result. The "application/pdf" type is what
     * the Docs filter in addMockList matches on.
     */
    public ArrayList<MediaDetails> getMediaFromFees() {
        ArrayList<MediaDetails> mediaDetailsList = new ArrayList<>();
        UserPreferenceManager upm = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        List<FeesData> child = upm.getFeesChild(0L);
        if (child != null) {
            for (FeesData feesData : child) {

                List<Payment> paymentList = feesData.getPayments();
                for (Payment payment : paymentList) {

                    if (payment.getLocalFeeReceipt() != null) {
                        MediaDetails mediaDetails = new MediaDetails();
                        mediaDetails.setMediaPath(payment.getLocalFeeReceipt());
                        mediaDetails.setMediaUrl(payment.getFeeReceipt());
                        mediaDetails.setTimestamp(payment.getPaidDate());
                        mediaDetails.setType("application/pdf");
                        mediaDetailsList.add(mediaDetails);
                    }
                }
            }
        }

        return mediaDetailsList;

    }

    /**
     * Sorts the given list in place with DateUtils.DateComparatorForMedia, then cuts it into runs
     * of neighbours whose timestamps share the same first ten characters, keyed 0, 1, 2 in run
     * order. For example, timestamps starting X, X, Y, X give {0: [X, X], 1: [Y], 2: [X]}; runs
     * are formed only from neighbours, so grouping relies on the sort putting equal days together.
     * An empty input still yields {0: []}.
     */
    public HashMap<Integer, List<MediaDetails>> getSortedList(List<MediaDetails> mediaDetailsList) {
        HashMap<Integer, List<MediaDetails>> originalMap = new HashMap<>();

        Collections.sort(mediaDetailsList, new DateUtils.DateComparatorForMedia());

        ArrayList<MediaDetails> dataTemp = new ArrayList<>();
        // Numbers the entries of the static mediaList by position, not the list passed in, so
        // during a search the ids follow the full list.
        for (int i = 0; i < mediaList.size(); i++) {
            mediaList.get(i).setId(i);
        }

        int innerListLocation = 0;
        List<MediaDetails> tempList = new ArrayList<>();
        for (int i = 0; i < mediaDetailsList.size(); i++) {

            if (i == 0) {
                tempList.add(mediaDetailsList.get(i));
            } else if (mediaDetailsList.get(i).getTimestamp().substring(0, 10).equals(mediaDetailsList.get(i - 1).getTimestamp().substring(0, 10))) {
                tempList.add(mediaDetailsList.get(i));
            } else {
                originalMap.put(innerListLocation, tempList);
                innerListLocation++;
                tempList = new ArrayList<>();
                tempList.add(mediaDetailsList.get(i));
            }
        }
        // Stores the last run, which the loop never closes because no later timestamp differs from
        // it.
        originalMap.put(innerListLocation, tempList);

        // Keys are dense from 0, so walking 0..size-1 visits every bucket in order; this pass only
        // logs.
        for (int a = 0; a < originalMap.size(); a++) {

            List<MediaDetails> innerList = originalMap.get(a);// getting inner list
            Logger.logger("dataTemp index = ", "" + a);
            for (MediaDetails md : innerList) {// iterating inner list

                Logger.logger("dataTemp date = ", md.getTimestamp());
            }
        }


        return originalMap;

    }

    private void configViews(HashMap<Integer, List<MediaDetails>> originalMap, boolean isButtonDocs, boolean isButtonAll) {
        addMockList(originalMap, isButtonDocs, isButtonAll);
    }

    /**
     * For each day bucket, adds one header row and then the grid rows that pass the filter: all
     * entries when isButtonAll, only PDFs when isButtonDocs, otherwise only non-PDF entries. The
     * header uses the first entry's date, reformatted by DateUtils, and every grid row in the
     * bucket carries that same date string.
     */
    private void addMockList(HashMap<Integer, List<MediaDetails>> originalMap, boolean isButtonDocs, boolean isButtonAll) {

        Logger.logger("hashMapList.size() =  " + originalMap.size());
        if (originalMap != null && originalMap.size() > 0) {
            for (int i = 0; i < originalMap.size(); i++) {
                List<MediaDetails> mList = originalMap.get(i);
                Logger.loggerForJson("hashMapList getTimestamp =  " + new Gson().toJson(mList));

                if (mList.get(0) != null) {
                    Logger.logger("getTimestamp =" + mList.get(0).getTimestamp());
                    String timestamp = mList.get(0).getTimestamp().substring(0, 10);
                    String date = DateUtils.getMediaFormatedDate(timestamp);

                    for (int j = 0; j < mList.size(); j++) {

                        if (j == 0) {
                            // Entries whose timestamp is the literal "Happy Birthday" get the
                            // localized birthday header instead of a formatted date.
                            if (mList.get(j).getTimestamp().equals("Happy Birthday")) {
                                mAdapter.addItem(new MediaHeaderItem(context.getResources().getString(R.string.happy_birthday)));
                            } else {
                                mAdapter.addItem(new MediaHeaderItem(date));
                            }
                        }

                        if (isButtonAll) {
                            mAdapter.addItem(new MediaGridItem(date, mList.get(j)));
                        } else if (isButtonDocs) {
                            if (mList.get(j).getType().equalsIgnoreCase("application/pdf")) {
                                mAdapter.addItem(new MediaGridItem(date, mList.get(j)));
                            }

                        } else {
                            if (!mList.get(j).getType().equalsIgnoreCase("application/pdf")) {
                                mAdapter.addItem(new MediaGridItem(date, mList.get(j)));
                            }
                        }


                    }
                }


                // Drop a trailing header that has no items under it
                if (mItemList.get(mAdapter.getItemCount() - 1).getItemType() == 0)
                    mAdapter.removeItem(mItemList.get(mAdapter.getItemCount() - 1));


            }
        }

    }


    @Override
    protected void onResume() {
        // Re-presses All and rebuilds the rows with every type, then swaps in a new adapter over
        // the same row list together with the list returned by MediaSortUtil.
        super.onResume();
        buttonAll.setPressed(true);

        if (mediaList != null) {
            mAdapter.clearAllData();

            configViews(getSortedList(mediaList), false, true);

            ArrayList<MediaDetails> mediaDetailsArrayList = MediaSortUtil.INSTANCE.sortMediaByTpe(mediaList, true);

            mAdapter = new MediaGridListAdapter(this, mItemList, gridLayoutManager, DEFAULT_SPAN_COUNT, mediaDetailsArrayList, loggedInUserId);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Collapses entries that point to the same media path into one entry whose contacts list holds
     * every source entry's contact, one per entry. Other fields come from the last entry in each
     * group, so for three entries with one path the result is a single entry with three contacts
     * and the third entry's timestamp, URL, type and name. Entries whose file no longer exists are
     * dropped. HashMap iteration order is unspecified, so the order produced here has no meaning
     * until getSortedList sorts it.
     */
    private ArrayList<MediaDetails> refineList(ArrayList<MediaDetails> mediaList) {
        ArrayList<MediaDetails> listNew = new ArrayList<MediaDetails>();

        Map<String, ArrayList<MediaDetails>> imageGroups = new HashMap<String, ArrayList<MediaDetails>>();
        for (MediaDetails image : mediaList) {
            String path = image.getMediaPath();
            if (imageGroups.get(path) == null) {
                imageGroups.put(path, new ArrayList<MediaDetails>());
            }
            imageGroups.get(path).add(image);
        }

        for (Map.Entry<String, ArrayList<MediaDetails>> entry : imageGroups.entrySet()) {
            ArrayList<MediaDetails> group = entry.getValue();
            MediaDetails newImage = new MediaDetails();
            ArrayList<MediaDetails.Contact> newGroup = new ArrayList<MediaDetails.Contact>();
            for (MediaDetails image : group) {
                newGroup.add(image.getContact());
                newImage.setMediaPath(image.getMediaPath());
                newImage.setTimestamp(image.getTimestamp());
                newImage.setMediaUrl(image.getMediaUrl());
                newImage.setType(image.getType());
                newImage.setFileName(image.getFileName());
            }
            newImage.setContacts(newGroup);

            listNew.add(newImage);
        }
        Logger.logger("Refine List:" + new Gson().toJson(listNew));

        ArrayList<MediaDetails> validatedList = new ArrayList<>();
        for (int i = 0; i < listNew.size(); i++) {
            // Writes each candidate into the details field as it goes, so after the loop that
            // field holds the last entry of listNew.
            details = listNew.get(i);

            File file = new File(details.getMediaPath());
            if (file.exists()) {

                validatedList.add(details);
            }
        }
        Collections.reverse(validatedList);

        return validatedList;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes the screen when no user is stored for this account, since every load here depends
        // on that user.
        UserPreferenceManager upm = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        UserResponse currentUser = upm.getCurrentUser();
        if (currentUser == null) {
            finish();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_media, menu);

        // Hides the help entry when the module check passes for this user or the build flavor is
        // one of the two daycare flavors.
        if (Common.INSTANCE.checkModule(context, "EURO73", loggedInUserId) || Constants.APP_FLAVOR == Constants.AppFlavor.Daycarez || Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
            menu.findItem(R.id.action_help).setVisible(false);
        }
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Filtering happens as the text changes; submit is consumed without further action,
        // because the list already matches the typed text.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                refreshList(query);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_help) {
            Common.INSTANCE.navigateToHelp(context, "https://www.youtube.com/watch?v=SAPTAHJ2AGk");
        }


        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logger("onActivityResult: of media");
        // Request 100 with any result other than 0 (RESULT_CANCELED) closes this screen and
        // returns to WallListActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance
        // instead of stacking a new one.
        if (requestCode == 100) {
            if (resultCode != 0) {
                finish();
                startActivity(new Intent(context, WallListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }
    }

    /**
     * Keeps entries whose file name contains the keyword, ignoring case, and rebuilds the rows
     * from them with every type shown. An empty keyword matches every entry, because every string
     * contains "". When nothing matches, the adapter stays empty after removeAll. Only the filter
     * button flags decide later rebuilds, since the button handlers rebuild from the full
     * mediaList.
     */
    public void refreshList(String keyWord) {
        if (mediaList != null) {
            Logger.loggerForJson("mediaList = " + new Gson().toJson(mediaList));
            Logger.loggerForJson("mediaListSize = " + mediaList.size() + "");

            mAdapter.removeAll();

            mediaListFinal = new ArrayList<>();

            for (MediaDetails m : mediaList) {
                Logger.logger("listFileName =" + IOUtils.getFileName(m.getMediaPath()));
                if (IOUtils.getFileName(m.getMediaPath()).toLowerCase().contains(keyWord.toLowerCase())) {

                    mediaListFinal.add(m);
                }

            }
            Logger.loggerForJson("mediaListFinal = " + mediaListFinal.size());
            if (mediaListFinal != null && mediaListFinal.size() > 0) {

                configViews(getSortedList(mediaListFinal), false, true);
            }
        } else if (keyWord == null && keyWord.equals("")) {
            configViews(getSortedList(mediaList), false, true);

        }
    }

    /**
     * Scans the app's School Diary Images folder on external storage for files whose names start
     * with "BirthdayGreeting_" and lists each one as a JPEG entry. Each entry's timestamp is the
     * current user's date of birth, or it stays unset when no user is stored. A missing or
     * unreadable folder gives a null listing and an empty result. Ids are positions within this
     * result alone; getSortedList renumbers them later.
     */
    public ArrayList<MediaDetails> getBirthdayInMedia() {
        ArrayList<MediaDetails> mediaDetailstList = new ArrayList<>();

        String androidDataDirPath = Environment.getExternalStorageDirectory() + "/School Diary/Media/School Diary Images/";
        Log.d("Files", "Path: " + androidDataDirPath);
        File androidDataDir = new File(androidDataDirPath);
        File[] fileList = androidDataDir.listFiles();
        // The images folder may not exist yet
        if (fileList == null) {
            return mediaDetailstList;
        }
        Log.d("Files", "Size: " + fileList.length);

        UserPreferenceManager upm = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        UserResponse currentUser = upm.getCurrentUser();
        for (File file : fileList) {
            Log.d("Files", "FileName:" + file.getName());

            if (file.getName().startsWith("BirthdayGreeting_")) {

                MediaDetails mediaDetails = new MediaDetails();
                mediaDetails.setMediaPath(Environment.getExternalStorageDirectory() + "/School Diary/Media/School Diary Images/" + file.getName());
                if (currentUser != null) {

                    mediaDetails.setTimestamp(currentUser.getDateOfBirth());
                }
                mediaDetails.setType("image/jpg");
                mediaDetails.setId(mediaDetailstList.size());


                mediaDetailstList.add(mediaDetails);
            }

        }

        return mediaDetailstList;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void buttonClickListeners() {
        // All, Docs and Media share one pattern: set the button's flag, clear the adapter, rebuild
        // the rows from mediaList with the matching filter flags, then install a new adapter over
        // the shared row list.
        buttonAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonAllState = true;
                mAdapter.clearAllData();

                configViews(getSortedList(mediaList), false, true);

                ArrayList<MediaDetails> mediaDetailsArrayList = MediaSortUtil.INSTANCE.sortMediaByTpe(mediaList, false);

                mAdapter = new MediaGridListAdapter(MediaActivity.this, mItemList, gridLayoutManager, DEFAULT_SPAN_COUNT, mediaDetailsArrayList, loggedInUserId);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

            }
        });

        // Sets the pressed states of all three buttons by hand, then forwards the event as a
        // click. Returning true consumes every touch event, so performClick runs for each event
        // the touch delivers.
        buttonAll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (buttonAllState) {
                    buttonAll.setPressed(true);
                    buttonDocs.setPressed(false);
                    buttonMedia.setPressed(false);

                }
                v.performClick();
                return true;
            }
        });

        buttonDocs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonDocsState = true;
                mAdapter.clearAllData();


                // The flags (docs=true, all=false) make addMockList keep only entries typed
                // application/pdf.
                configViews(getSortedList(mediaList), true, false);

                ArrayList<MediaDetails> mediaDetailsArrayList = MediaSortUtil.INSTANCE.sortMediaByTpe(mediaList, true);

                mAdapter = new MediaGridListAdapter(MediaActivity.this, mItemList, gridLayoutManager, DEFAULT_SPAN_COUNT, mediaDetailsArrayList, loggedInUserId);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

            }
        });

        buttonDocs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (buttonDocsState) {
                    buttonDocs.setPressed(true);
                    buttonMedia.setPressed(false);
                    buttonAll.setPressed(false);
                }
                v.performClick();
                return true;
            }
        });

        buttonMedia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonMediaState = true;
                mAdapter.clearAllData();


                // With both flags false, addMockList keeps only entries that are not PDFs.
                configViews(getSortedList(mediaList), false, false);

                ArrayList<MediaDetails> mediaDetailsArrayList = MediaSortUtil.INSTANCE.sortMediaByTpe(mediaList, false);

                mAdapter = new MediaGridListAdapter(MediaActivity.this, mItemList, gridLayoutManager, DEFAULT_SPAN_COUNT, mediaDetailsArrayList, loggedInUserId);
                // Unlike the other two buttons, this path does not call notifyDataSetChanged after
                // setting the new adapter.
                mRecyclerView.setAdapter(mAdapter);

            }
        });

        // Same pressed-state handling as the All button, with Media as the button kept pressed.
        buttonMedia.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (buttonMediaState) {
                    buttonMedia.setPressed(true);
                    buttonAll.setPressed(false);
                    buttonDocs.setPressed(false);
                }
                v.performClick();
                return true;
            }
        });
    }


}
