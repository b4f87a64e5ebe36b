/*
 * Shows a daycare day-report hub for one child or a group of children on a chosen date, with a
 * tick on each section that already has saved entries for that date. onCreate takes the daycare
 * task from the application component, then init reads the date, grade and child (or child list)
 * from the intent, sets the action bar, and, for a non-"user" role with a single child, starts a
 * background fetch whose listener replaces the locally stored entries and redraws the ticks.
 * fetchData sends the "user" role on to DayCareParentReportActivity and closes this screen; other
 * roles get the tick view. Tapping a section builds one shared set of extras and opens that
 * section's entry screen, with some sections blocked in group mode. Ticks are redrawn on resume
 * and whenever the "com.rennonor.refreshdaycare" broadcast arrives.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.ProgressView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.async.DayCareTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.DayCare;
import com.rennonor.SchoolDiary.tasks.DaycareTask;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DayCareActivity extends BaseFragmentActivity implements View.OnClickListener {
    static {
        // Runs once when the class loads, before any instance inflates its layout, so AppCompat
        // can load vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
/**
 * Formats the subtitle date, e.g. 5 March becomes "05 Mar". It is built when the instance is
 * created, so it takes the default locale in effect at that moment, before init may change it.
 */
final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");

    private MenuItem action_feedback;
    /**
     * Section rows that are dimmed in group mode; the matching cases in onClick return early for a
     * group.
     */
    private LinearLayout llDiper,llCloth,llAccident,llMedication,llNapTiming,llACtivities;
    /**
     * One tick icon per section. designView shows a tick only when the section's header keys have
     * stored entries for the current child and date.
     */
    private ImageView tCheckIn,tCheckOut,taccident,tcloth,tdiper,tFood,tLiquid,tLearned,tMedication,tnap,tRequest,tMoods,tPhotos,tActivities;
    private ScrollView adminView;
    /**
     * Taken from the application component in onCreate, before init runs. Serves the local queries
     * for ticks and the deletion of old entries.
     */
    private DaycareTask daycareTask;
    /**
     * Set by init when the "child_details" extra is present. Otherwise children is filled from
     * "child_list", and children != null then acts as the group-mode flag in several methods.
     */
    private Child child;
    private ArrayList<Child> children;
    /**
     * The report date, taken from the "DateIntent" extra as epoch millis and later replaced by the
     * calendar picker.
     */
    private Calendar dateTime;
    private CaldroidFragment dialogCaldroidFragment;
    private long gradeId;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why startLoading, stopLoading and init
     * check it first.
     */
    private MenuItem menuUpdate;
    private TextView textCheckIn,textCheckOut;
    private Context context;
    private ProgressView progressView;


    @Override
    protected void onCreate(Bundle dayCareParentReportActivity) {
        super.onCreate(dayCareParentReportActivity);
        setContentView(R.layout.daycare_activity);
        context = this;
        daycareTask= ((AppRennonor)getApplication()).getDataTasksComponent().getDaycareTask();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_rating, menu);

        // mutate() gives this item its own drawable state, so the white filter does not tint other
        // uses of the same icon resource.
        Drawable icon = menu.findItem(R.id.action_feedback).getIcon();

        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        menuUpdate = menu.findItem(R.id.action_update);
        action_feedback = menu.findItem(R.id.action_feedback);
        // Only the "user" role sees the update item, which opens the date picker. The feedback
        // item is hidden for every role.
        if(UserPreferenceManager.Companion.forUser(loggedInUserId,context).getUserRole().equalsIgnoreCase("user")){
            menuUpdate.setVisible(true);
            action_feedback.setVisible(false);
        }else {
            menuUpdate.setVisible(false);
            action_feedback.setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, including ids not handled here, so the menu event is always
        // reported as consumed.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;


            case R.id.action_feedback:
                break;

            case R.id.action_update:
                showCalendar();
                break;

        }

        return true;
    }

    private void init() {
        dateTime = Calendar.getInstance();
        dateTime.setTimeZone(TimeZone.getDefault());
        // A missing extra yields 0, which puts dateTime at the epoch.
        long date = getIntent().getLongExtra("DateIntent", 0);
        gradeId = getIntent().getLongExtra("gradeId", 0l);
        dateTime.setTimeInMillis(date);
        Logger.logger("gradeId = " + gradeId);
        UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId,context);
        String currentLang = PreferenceManagerKt.INSTANCE.getLanguage(context);
        // Locale.setDefault is process-wide, so with Marathi chosen, later default-locale
        // formatting anywhere in the app uses English.
        if (currentLang.equals("mr")) {
            Locale.setDefault(new Locale("en"));
        }

        adminView = (ScrollView) findViewById(R.id.scrollview);
        tCheckIn = (ImageView) findViewById(R.id.ticCheckIn);
        tCheckOut = (ImageView) findViewById(R.id.ticCheckOut);
        taccident = (ImageView) findViewById(R.id.ticaccident);
        tcloth = (ImageView) findViewById(R.id.ticcloth);
        tdiper = (ImageView) findViewById(R.id.ticdiper);
        tFood = (ImageView) findViewById(R.id.ticfood);
        tLearned = (ImageView) findViewById(R.id.ticlearned);
        tLiquid = (ImageView) findViewById(R.id.ticLiquid);
        tMedication = (ImageView) findViewById(R.id.ticmedication);
        tnap = (ImageView) findViewById(R.id.ticnap);
        tRequest = (ImageView) findViewById(R.id.ticrequirement);
        tMoods = (ImageView) findViewById(R.id.ticmoods);
        tPhotos = (ImageView) findViewById(R.id.ticphotos);

        llDiper = (LinearLayout) findViewById(R.id.llDiper);
        llCloth = (LinearLayout) findViewById(R.id.llCloth);
        llAccident = (LinearLayout) findViewById(R.id.llAccident);
        llMedication = (LinearLayout) findViewById(R.id.llMedication);
        llNapTiming = (LinearLayout) findViewById(R.id.llNapTiming);

        textCheckIn= (TextView) findViewById(R.id.textCheckIn);
        textCheckOut= (TextView) findViewById(R.id.textCheckOut);
        progressView=(ProgressView) findViewById(com.rennonor.npsdiary.R.id.progressView);
        tActivities = (ImageView) findViewById(R.id.ticActivities);
        llACtivities = (LinearLayout) findViewById(R.id.llActivities);
        // A single child arrives as Gson JSON. Its absence switches the screen to the child-list
        // path.
        String childData = getIntent().getStringExtra("child_details");
        if (childData != null) {
            child = new Gson().fromJson(childData, Child.class);
            Logger.logger("ChildID = " + child.getId());
            // Title is "First Last" and subtitle is the formatted date, e.g. "05 Mar".
            Common.INSTANCE.showActionBar(this, child.getFirstName() + " " + child.getLastName(), formatter.format(dateTime.getTime()));
        } else {
            String child_list = getIntent().getStringExtra("child_list");
            Type modelList = new TypeToken<List<Child>>() {
            }.getType();
            children = new Gson().fromJson(child_list, modelList);
            // A group title is the count followed by a string resource, e.g. three children give
            // "3 " plus that text.
            Common.INSTANCE.showActionBar(this, children.size() + " " + getResources().getString(R.string.childrens), formatter.format(dateTime.getTime()));
        }
        // The server fetch runs only for non-"user" roles with a single child. The progress view
        // stays visible until the listener's onSuccess or onError hides it.
        if(!userPreferenceManager.getUserRole().equalsIgnoreCase("user") && child != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.start();
            TaskExecutor.execute(new DayCareTask.GetDaycareChild(context, daycareChildListener, child.getId(), dateTime, loggedInUserId));
        }

        // This flavour relabels the check-in and check-out rows with the welcome and good-bye
        // strings.
        if (Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
            textCheckIn.setText(context.getResources().getString(R.string.welcome));
            textCheckOut.setText(context.getResources().getString(R.string.good_bye));
        }



        if(!userPreferenceManager.getUserRole().equalsIgnoreCase("user")) {
            // The options menu may not exist yet at this point. onCreateOptionsMenu applies the
            // same role rule when it does.
            if(menuUpdate!=null) {
                menuUpdate.setVisible(false);
            }
            adminView.setVisibility(View.VISIBLE);
        }
        // Dims the rows whose onClick cases refuse a group. An empty list counts as no group here,
        // although onClick still blocks those rows.
        if (children != null && children.size() > 0) {
            disableHeadersSomeHeader();
        }
        // In group mode child is null here. For the "user" role that null is forwarded as the
        // "tag_ids" extra.
        fetchData(child);
    }

    private void disableHeadersSomeHeader() {
        // An alpha of 0.4 only dims the rows; they stay clickable and are blocked in onClick
        // instead.
        llDiper.setAlpha(0.4f);
        llCloth.setAlpha(0.4f);
        llAccident.setAlpha(0.4f);
        llMedication.setAlpha(0.4f);
        llNapTiming.setAlpha(0.4f);
    }

    /**
     * Handles the GetDaycareChild result. It is started only when child is non-null, so
     * child.getId() is safe inside it.
     */
    CustomListener.DaycareListener daycareChildListener = new CustomListener.DaycareListener() {

        @Override
        public void onSuccess(String response,String dateTime) {
            progressView.setVisibility(View.GONE);
            progressView.stop();
            stopLoading();
            if (response != null) {
                DayCare dayCare = new Gson().fromJson(response, DayCare.class);
                Logger.logger("DaycareChildrenGroupResponse =" + new Gson().toJson(dayCare));
                // Replaces the stored data with the server copy in this order: delete the child's
                // entries for the date, delete and re-add the groups, then add the new entries.
                // Adding before deleting would mix old and new rows.
                daycareTask.deleteAllFieldEntriesForChild(loggedInUserId,child.getId(),dateTime);
                db.deleteDaycareGroups(dayCare.getGroups());
                db.addDaycareGroups(dayCare.getGroups());
                db.addDaycareFieldEntries(dayCare.getDayCareResponses(),dateTime);
                UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId,context);
                // Only non-"user" roles redraw, which matches the only role that starts this
                // fetch.
                if(userPreferenceManager.getUserRole().equalsIgnoreCase("user")){
                }else {
                    designView();
                }
            }
        }

        @Override
        public void onError(String error) {
            // On error the progress view is hidden and a generic toast is shown. Stored entries
            // are left as they were, so the ticks keep their previous state.
            progressView.setVisibility(View.GONE);
            progressView.stop();
            stopLoading();
            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
        }
    };

    // Shows the tick of each section whose header keys have saved entries
    private void designView() {
        // Sections such as food and liquid pass several header keys in one call; hasFilledHeader
        // decides how those keys combine.
        getStatusAndDesign(tCheckIn, "a39vrr");
        getStatusAndDesign(tCheckOut, "a38jdg");
        getStatusAndDesign(taccident, "cfe767");
        getStatusAndDesign(tcloth, "2a4486");
        getStatusAndDesign(tdiper, "03e032");
        getStatusAndDesign(tFood, "3g1wg5", "efh2t5", "dc22gh", "wq3vto", "ee21ui");
        getStatusAndDesign(tLiquid, "bgd33q", "cb26j9", "swk1l3", "vf3h9q");
        getStatusAndDesign(tLearned, "0fda61");
        getStatusAndDesign(tMedication, "ba0a08");
        getStatusAndDesign(tnap, "a3dca6");
        getStatusAndDesign(tRequest, "f3b605");
        getStatusAndDesign(tMoods, "b8ed7f");
        getStatusAndDesign(tPhotos, "m97ekj");
        getStatusAndDesign(tActivities, "s9d7za");
    }

    /**
     * In group mode every tick is hidden, and the method returns before it reaches child, which is
     * null in that mode.
     */
    private void getStatusAndDesign(ImageView tick, String... headerKeys) {
        if (children != null && children.size() > 0) {
            Logger.logger("DB_headerKey 1 = " + headerKeys);
            tick.setVisibility(View.GONE);
            return;
        }

        // The Calendar is converted to the stored date form by DateUtils.getDaycareDate, so
        // lookups match entries saved under that same form.
        if (daycareTask.hasFilledHeader(loggedInUserId,child.getId(),DateUtils.getDaycareDate(dateTime),headerKeys)) {
            tick.setVisibility(View.VISIBLE);
        } else {
            tick.setVisibility(View.GONE);
        }
    }


    /**
     * The "user" role never stays on this screen: it opens the parent report with the Child object
     * as "tag_ids" and finishes, so Back skips this activity. Other roles only redraw the ticks
     * from local data; no server fetch is started here.
     */
    private void fetchData(Child child) {
        UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId,context);
        if (userPreferenceManager.getUserRole().equalsIgnoreCase("user")) {

            startLoading();
            Intent intent = new Intent(context, DayCareParentReportActivity.class);
            intent.putExtra("tag_ids", child);
            startActivity(intent);
            finish();

        } else {
            designView();

        }
    }
    private void showCalendar() {

        // Creates a new picker on each call; the field keeps the latest one so the listener can
        // dismiss it.
        dialogCaldroidFragment = new CaldroidFragment();
        dialogCaldroidFragment.setCaldroidListener(listener);

        Bundle bundle = new Bundle();
        // Caldroid reads the "dialogTitle" argument as the dialog heading.
        bundle.putString("dialogTitle", getResources().getString(R.string.select_a_date));

        dialogCaldroidFragment.setArguments(bundle);

        dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");


    }

    final CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {


            // Rejects any date later than the current moment, such as tomorrow, and leaves the
            // picker open so another date can be chosen.
            if (date.compareTo(Calendar.getInstance().getTime()) > 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_select_current_or_previous_date), Toast.LENGTH_SHORT).show();

            } else {
                // Updates the shared date before fetchData, so the tick lookups and later onClick
                // extras use the new day.
                dateTime.setTime(date);
                setSubTitle(formatter.format(date));
                dialogCaldroidFragment.dismiss();
                fetchData(child);
            }
        }

        @Override
        public void onChangeMonth(int month, int year) {

        }

        @Override
        public void onLongClickDate(Date date, View view) {

        }

        @Override
        public void onCaldroidViewCreated() {

        }

    };
    private void startLoading() {
        // Shows the indeterminate progress in the action bar. The update item stays shown during
        // loading.
        setSupportProgressBarIndeterminateVisibility(true);
        if (menuUpdate != null)
            menuUpdate.setVisible(true);
    }

    private void stopLoading() {
        setSupportProgressBarIndeterminateVisibility(false);
        // The update item is shown first and then hidden again for non-"user" roles, so after
        // loading it stays visible only for "user".
        if (menuUpdate != null)
            menuUpdate.setVisible(true);
        UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId,context);
        if(menuUpdate != null && !userPreferenceManager.getUserRole().equalsIgnoreCase("user")) {
            menuUpdate.setVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Shared extras for every section. "child_details" starts as the child id, or 0 for a
        // group, and check-in and check-out overwrite it with the child's JSON.
        Intent intent = new Intent();
        intent.putExtra("child_details", child != null ? child.getId() : 0l);
        intent.putExtra("DateIntent", dateTime.getTime().getTime());
        intent.putExtra("child_id", child != null ? child.getId() : 0l);
        intent.putExtra("gradeId", gradeId);
        // The group is passed on as JSON so the target screens can tell group mode apart in the
        // same way.
        if (children != null) {
            String child_list = new Gson().toJson(children);
            intent.putExtra("child_list", child_list.toString());
        }
        switch (v.getId()) {
            // Check-in and check-out also accept a group; in that case "child_details" is null.
            case R.id.ivCheckIn:
            case R.id.llCheckIn:

                intent.putExtra("child_details", child != null ? new Gson().toJson(child).toString() : null);
                intent.putExtra("WhichScreen", "check_in");
                intent.setClass(context, DayCareTimingActivity.class);
                startActivity(intent);

                break;

            case R.id.ivCheckOut:
            case R.id.llCheckOut:
                intent.putExtra("child_details", child != null ? new Gson().toJson(child).toString() : null);
                intent.putExtra("WhichScreen", "check_out");
                intent.setClass(context, DayCareTimingActivity.class);
                startActivity(intent);

                break;

            case R.id.ivAccident:
            case R.id.llAccident:
                // Accident, cloth, diaper, medication and nap return without navigating for a
                // group, matching the rows dimmed by disableHeadersSomeHeader.
                if (children != null) {
                    return;
                }
                intent.setClass(context, DCAccidentActivity.class);
                startActivity(intent);

                break;

            case R.id.ivCloth:
            case R.id.llCloth:
                if (children != null) {
                    return;
                }
                intent.setClass(context, DCDiperClothActivity.class);
                intent.putExtra("WhichScreen", "Cloth");
                startActivity(intent);

                break;

            case R.id.ivDiper:
            case R.id.llDiper:
                if (children != null) {
                    return;
                }
                intent.setClass(context, DCDiperActivity.class);
                intent.putExtra("WhichScreen", "Diaper");
                startActivity(intent);

                break;
            case R.id.ivfood:
            case R.id.llfood:
                intent.setClass(context, DCFoodActivity.class);
                startActivity(intent);

                break;
            case R.id.ivMoods:
            case R.id.llmoods:
                intent.setClass(context, DCMoodActivity.class);
                startActivity(intent);

                break;
            case R.id.ivLiquid:
            case R.id.llLiquid:


                intent.setClass(context, DCLiquidActivity.class);
                startActivity(intent);

                break;

            case R.id.ivWhatILearned:
            case R.id.llWhatIlearned:


                intent.setClass(context, DCLearnedActivity.class);
                startActivity(intent);

                break;

            case R.id.ivPhotos:
            case R.id.llPhotos:


                intent.setClass(context, DayCarePhotosListActivity.class);
                startActivity(intent);

                break;

            case R.id.ivRequirement:
            case R.id.llRequirement:


                intent.setClass(context, DCRequirementActivity.class);
                startActivity(intent);

                break;

            case R.id.ivMedication:
            case R.id.llMedication:
                if (children != null) {
                    return;
                }
                intent.setClass(context, DCMedicationsActivity.class);
                intent.putExtra("WhichScreen", "Medication");
                startActivity(intent);

                break;

            case R.id.ivNapTiming:
            case R.id.llNapTiming:
                if (children != null)
                    return;
                // Nap timing reuses the medications screen and is distinguished only by the
                // "WhichScreen" value "Nap".
                intent.setClass(context, DCMedicationsActivity.class);
                intent.putExtra("WhichScreen", "Nap");
                startActivity(intent);

                break;

            case R.id.btnBack:
                finish();
                break;

            case R.id.ivActivities:
            case R.id.llActivities:
                intent.setClass(context, DayCareActivitiesListActivity.class);
                startActivity(intent);

                break;

        }
    }

    /**
     * Redraws the ticks when an entry screen broadcasts "com.rennonor.refreshdaycare".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logger("refreshing daycare /////////////////////////");
            intent.getStringExtra("HeaderKey");
            // Rereads the local store for every section instead of only the changed header.
            designView();

        }
    };

    /**
     * Redrawing on each resume refreshes the ticks after returning from an entry screen. The
     * receiver is registered here each time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        designView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennonor.refreshdaycare");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the catch keeps onStop from crashing in that case.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

}
