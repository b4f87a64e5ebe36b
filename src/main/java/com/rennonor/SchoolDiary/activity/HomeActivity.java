/*
 * Builds the home screen: a toolbar with the school name and logo, a side drawer holding a
 * SettingFragment, a notification badge, and a ListView whose header is a swipeable profile pager
 * and whose rows are module tiles. Tiles come from the menu XML through getMenuItems, which fills
 * each row's label and count from the stored Summary or the local database. A tap on a row
 * switches on its menu id to open that module's screen. onResume restarts the background service,
 * refreshes the profiles and rebuilds the list. Two broadcast receivers, registered in onStart and
 * removed in onStop, refresh the counts and the badge while the screen is visible. A picked
 * profile image goes through onActivityResult to compression, copying and cropping, and is then
 * uploaded as a child photo or a user profile depending on the role.
 */
package com.rennonor.SchoolDiary.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.BackgroundService;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.CamLinksActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelListActivityKotlin;
import com.rennonor.SchoolDiary.activity.v2.ChildActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareGradeChildActivity;
import com.rennonor.SchoolDiary.activity.v2.EventsAgendaActivity;
import com.rennonor.SchoolDiary.activity.v2.GradesActivity;
import com.rennonor.SchoolDiary.activity.v2.HealthRecordsSelectionActivity;
import com.rennonor.SchoolDiary.activity.v2.SelectChildActivity;
import com.rennonor.SchoolDiary.activity.v2.StaffAttendanceActivity;
import com.rennonor.SchoolDiary.activity.v2.TrackerActivity;
import com.rennonor.SchoolDiary.activity.v3.IncidentListActivity;
import com.rennonor.SchoolDiary.activity.v3.MyDownloadsActivity;
import com.rennonor.SchoolDiary.activity.v3.VirtualClassroomsActivity;
import com.rennonor.SchoolDiary.adapter.HomeAdapter;
import com.rennonor.SchoolDiary.adapter.ProfileAdapter;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.async.UserTask;
import com.rennonor.SchoolDiary.datalayer.MediaQueries;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Authorization;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.HomeMenu;
import com.rennonor.SchoolDiary.pojo.Photo;
import com.rennonor.SchoolDiary.pojo.Profile;
import com.rennonor.SchoolDiary.pojo.ProfileData;
import com.rennonor.SchoolDiary.pojo.Summary;
import com.rennonor.SchoolDiary.pojo.UserResponse;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;
import com.viewpagerindicator.CirclePageIndicator;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements SettingFragment.SettingFragmentListener so the settings fragment inside the drawer
 * can report a click back through itemClicked, which closes the drawer.
 */
public class HomeActivity extends BaseActivity implements SettingFragment.SettingFragmentListener {

    private ListView listView;
    private HomeAdapter homeAdapter;
    private ArrayList<HomeMenu> menuList;
    private ProfileAdapter profileAdapter;
    private ArrayList<ProfileData> profiles;
    private ViewPager viewPager;
    private CirclePageIndicator titleIndicator;
    private MediaQueries mediaQueries = new MediaQueries();
    private View headerview;
    /**
     * Request code for the crop screen started by startCropImage. It must stay distinct from codes
     * 1 and 2, which onActivityResult treats as the two image-source results, because all three
     * share one switch.
     */
    private static final int PIC_CROP = 8;
    /**
     * Working path of the image flow. Request code 1 expects it to be set before its result
     * arrives. onSaveInstanceState stores it and onCreate restores it, so the path survives if
     * this activity is recreated while another screen is in front.
     */
    public String imageFilePath;
    /**
     * Uri returned by the gallery-style result (request code 2). It is kept only so the file path
     * can be resolved from it.
     */
    private Uri mImgURI;
    /**
     * Set to this activity in onCreate. The click listeners and anonymous callbacks use it as
     * their Context.
     */
    private Context context;
    private ImageButton btnNotification;
    private Toolbar toolbar;
    private ImageView imgNotification;
    private DrawerLayout drawerLayout;
    private ImageView imgSchoolLogo;
    private TextView notiCount;


    /**
     * Registered in onStart for the action com.rennonor.NotificationCount. On each broadcast it
     * rereads the unread count from the database: 3 shows the badge with "3", and 0 hides the
     * badge entirely instead of showing a zero.
     */
    private BroadcastReceiver receiverNotiBackground = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int unreadMessages = db.getNotificationCount();
            if (unreadMessages > 0) {
                notiCount.setVisibility(View.VISIBLE);
                notiCount.setText(unreadMessages + "");
            } else {
                notiCount.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Registered in onStart for the action com.rennonor.Summary. Each broadcast calls setSummary,
     * which rebuilds the tile labels and counts from the stored summary and pushes them into the
     * existing adapter.
     */
    private final BroadcastReceiver receiverBackground = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSummary();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the image path before anything else can read it. On a fresh launch the bundle
        // is null and the field stays null.
        if (savedInstanceState != null) imageFilePath = savedInstanceState.getString("imageFilePath");

        setContentView(com.rennonor.SchoolDiary.R.layout.home_activity);
        context = this;
        // Preferences are scoped to loggedInUserId. Each handler below fetches its own instance
        // the same way rather than keeping this local.
        UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar);
        // School details are stored as a JSON string. They are parsed into Authorization.School
        // here for the toolbar title, and parsed again further down for the logo.
        toolbar.setTitle(new Gson().fromJson(preferenceManager.getSchoolDetails(), Authorization.School.class).getName());
        setSupportActionBar(toolbar);

        // Replaces the default navigation icon with a menu icon. Tapping it opens the drawer from
        // the start edge instead of navigating up.
        toolbar.setNavigationIcon(getResources().getDrawable(com.rennonor.SchoolDiary.R.drawable.ic_menu_black_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawerLayout.openDrawer(Gravity.START);
            }
        });

        imgSchoolLogo = findViewById(R.id.imgSchoolLogo);
        imgNotification = findViewById(com.rennonor.SchoolDiary.R.id.imgNotification);
        notiCount = findViewById(R.id.notification_badge);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Each time the drawer finishes opening, looks up the SettingFragment declared in
                // the layout under settingFragment and calls its onDrawerOpen. The cast assumes
                // that fragment is present in the layout.
                SettingFragment settingFragment = (SettingFragment) HomeActivity.this.getSupportFragmentManager().findFragmentById(R.id.settingFragment);
                settingFragment.onDrawerOpen();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // For the transportSubadmin role, compared without regard to case, the notification icon
        // and its badge are hidden when the screen is created.
        if (preferenceManager.getCurrentUser().getRole().equalsIgnoreCase("transportSubadmin")) {
            imgNotification.setVisibility(View.GONE);
            notiCount.setVisibility(View.GONE);

        }


        imgNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the notification list. The badge is recomputed in onResume when the user
                // comes back.
                startActivity(new Intent(context, NotificationActivity.class));
            }
        });

        Authorization.School school = new Gson().fromJson(preferenceManager.getSchoolDetails(), Authorization.School.class);
        // Cached logo file in internal storage. Its name is the school name with spaces turned
        // into underscores plus a fixed suffix, so "Green Valley" becomes "Green_Valley" followed
        // by the suffix.
        File logoImg = new File(context.getFilesDir(), school.getName().replace(' ', '_') + "9876556789_school_logo.png");
        if (logoImg.exists()) {
            // A cached logo is decoded, then re-encoded as PNG bytes for Glide. PNG is lossless,
            // so the quality value 100 has no effect. If decoding returns null, the stream stays
            // empty and Glide receives a zero-length array.
            Bitmap myBitmap = IOUtils.decodeFile(logoImg);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (myBitmap != null) {
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            Glide.with(context).load(stream.toByteArray())
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imgSchoolLogo) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Wraps the center-cropped bitmap in a RoundedBitmapDrawable.
                            // setCircular sets the corner radius to half the shorter side, so the
                            // logo shows as a circle.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imgSchoolLogo.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else {
            // With no cached file, the remote logo link is passed to IOUtils.loadSchoolLogo
            // together with the school name. Glide loads the same link directly with the same
            // circular treatment.
            String schoolLogoLink = school.getLogo();
            IOUtils.loadSchoolLogo(schoolLogoLink, school.getName(), context);
            Glide.with(context).load(schoolLogoLink)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imgSchoolLogo) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imgSchoolLogo.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }


        // Runs after the toolbar, drawer and badge views exist, because init and the methods it
        // calls use the shared fields set above.
        init();

    }


    private void init() {
        // The resource id says grid, but the view is a ListView. Its first position is the profile
        // header added further down.
        listView = findViewById(com.rennonor.SchoolDiary.R.id.grid);


        // Because the header occupies position 0, every row position is one higher than its index
        // in menuList, which is why the lookup below subtracts one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
                // Position 0 is the profile pager header
                HomeMenu homeMenu = menuList.get(position - 1);
                // Logs an analytics event named after the tile's key, for example a key "events"
                // gives MODULE_OPENED_events.
                FirebaseAnalytics.getInstance(HomeActivity.this).logEvent("MODULE_OPENED_" + homeMenu.getKey(), null);
                // Dispatches on the menu id parsed from the menu XML. An id without a case does
                // nothing on tap. Most targets use SINGLE_TOP with CLEAR_TOP, so an instance
                // already in the task is brought forward with the screens above it cleared,
                // instead of stacking a duplicate.
                switch (homeMenu.getMenuId()) {
                    case R.id.menu_my_wall:
                        startActivity(new Intent(context, WallListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        break;

                    case R.id.menu_quiz:
                        // Quiz, survey, approval and whizzards all go through
                        // navigateToQuestionnaire. They differ only in the string resource passed
                        // as the type.
                        navigateToQuestionnaire(getResources().getString(R.string.quiz));
                        break;

                    case R.id.menu_survey:
                        navigateToQuestionnaire(getResources().getString(R.string.survey));
                        break;

                    case R.id.menu_approval:
                        navigateToQuestionnaire(getResources().getString(R.string.approval));
                        break;

                    case R.id.menu_whizzards:
                        navigateToQuestionnaire(getResources().getString(R.string.wizzards));
                        break;


                    case R.id.menu_noticeboard:
                        // Clears the selected academic year on the application object before
                        // opening the channel list, so that screen does not start from a year
                        // chosen earlier.
                        appRennonor = (AppRennonor) getApplicationContext();
                        appRennonor.setSelectedAcademicYear(null);
                        startActivity(new Intent(context, ChannelListActivityKotlin.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        break;

                    case R.id.menu_events:
                        startActivity(new Intent(context, EventsAgendaActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;

                    case R.id.menu_media:
                        // Without storage write permission, this tap only requests it with request
                        // code 1 and does not open the downloads screen. The user has to tap again
                        // once the permission is granted.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                        } else {
                            startActivity(new Intent(context, MyDownloadsActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }

                        break;

                    case R.id.menu_contacts:
                        startActivity(new Intent(context, ContactActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;

                    case R.id.menu_daycare:
                        // Parents (role "user") get the child-based daycare screen. Every other
                        // role gets the grade list tagged "daycare".
                        if (preferenceManager.getUserRole().equalsIgnoreCase("user")) {
                            startActivity(new Intent(context, DayCareGradeChildActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } else {
                            startActivity(new Intent(context, GradesActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("tag_ids", "daycare"));
                        }
                        break;

                    case R.id.menu_attendance:

                        // Opens the grade list with the tag "attendance", which tells
                        // GradesActivity which module it serves.
                        Intent intent = new Intent(new Intent(context, GradesActivity.class));
                        intent.putExtra("tag_ids", "attendance");
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;

                    case R.id.menu_staff_attendance:
                        // Staff attendance passes the same "attendance" tag but targets its own
                        // activity.
                        Intent staffAttendance = new Intent(new Intent(context, StaffAttendanceActivity.class));
                        staffAttendance.putExtra("tag_ids", "attendance");
                        staffAttendance.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(staffAttendance);
                        break;

                    case R.id.menu_library:
                        startActivity(new Intent(context, LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        break;

                    case R.id.menu_store:
                        // When the stored store-help flag is true, the store opens through the
                        // grade list tagged "Store". Otherwise a help page opens in
                        // WebViewActivity tagged "Help", without the clear-top flags.
                        if (preferenceManager.getStoreHelpScreen()) {
                            Intent storeIntent = new Intent(new Intent(context, GradesActivity.class));
                            storeIntent.putExtra("tag_ids", "Store");
                            storeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(storeIntent);
                        } else {
                            intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("link", "https://app.example/web/Info/StoreHelp");
                            intent.putExtra("tag_ids", "Help");
                            startActivity(intent);
                        }

                        break;

                    case R.id.menu_exam_report:
                        // Branch admins and teachers pick a grade section first. Everyone else
                        // picks a child. The two paths pass differently spelled tags,
                        // "exam_report" and "ExamReport".
                        if (preferenceManager.getUserRole().equalsIgnoreCase("branchAdmin")
                                || preferenceManager.getUserRole().equalsIgnoreCase("teacher")) {
                            intent = new Intent(context, GradesSectionActivity.class);
                            intent.putExtra("tag_ids", "exam_report");
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else {
                            intent = new Intent(context, ChildActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("tag_ids", "ExamReport");
                        }
                        startActivity(intent);
                        break;

                    case R.id.menu_time_table:
                        // Resets the application's selected grade to an empty string before the
                        // timetable's grade picker opens.
                        appRennonor.selectedGrade = "";
                        intent = new Intent(context, GradesSectionActivity.class);
                        intent.putExtra("tag_ids", "time_table");
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;

                    case R.id.menu_eysf:
                        // The menu id menu_eysf sends the tag "eyfs" to the grade section picker.
                        intent = new Intent(context, GradesSectionActivity.class);
                        intent.putExtra("tag_ids", "eyfs");
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;

                    case R.id.menu_fees:
                        // Same role split as the exam report. Both branches pass the tag "fees".
                        if (preferenceManager.getUserRole().equalsIgnoreCase("branchAdmin")
                                || preferenceManager.getUserRole().equalsIgnoreCase("teacher")) {
                            intent = new Intent(context, GradesSectionActivity.class);
                            intent.putExtra("tag_ids", "fees");
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else {
                            intent = new Intent(context, ChildActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra("tag_ids", "fees");
                        }
                        startActivity(intent);
                        break;

                    case R.id.menu_child_pickup:
                        // The announce permission is checked first, so a user holding both
                        // permissions gets the user route. With neither permission, route stays
                        // null and the tap does nothing.
                        String route = null;
                        if (preferenceManager.hasPermission(Constants.Permission.ChildPickup_Announce)) {
                            route = "/child-pickup-user";
                        } else if (preferenceManager.hasPermission(Constants.Permission.ChildPickup_Staff)) {
                            route = "/child-pickup-staff";
                        }
                        if (route != null) {
                            // Builds a Flutter launch intent with a fresh engine that starts at
                            // the chosen route. setClass pins the intent to
                            // FlutterChildPickupActivity, and the logged-in user id is passed as
                            // "user-id".
                            intent = FlutterChildPickupActivity.withNewEngine()
                                    .initialRoute(route)
                                    .build(context)
                                    .setClass(context, FlutterChildPickupActivity.class)
                                    .putExtra("user-id", loggedInUserId);
                            context.startActivity(intent);
                        }
                        break;

                    case R.id.menu_transport:
                        // Opens the transport tracker. Its trip count comes from the summary in
                        // getMenuItems.
                        startActivity(new Intent(context, TrackerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        break;


                    case R.id.menu_virtual_classroom:
                        // Opens the virtual classroom list with the same single-top, clear-top
                        // flags as most tiles.
                        startActivity(new Intent(context, VirtualClassroomsActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;

                    case R.id.menu_health_records:
                        // Opens health record selection. Unlike attendance or fees, no tag extra
                        // is added.
                        intent = new Intent(context, HealthRecordsSelectionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;

                    case R.id.menu_incident:
                        startActivity(new Intent(context, IncidentListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));

                        break;

                    case R.id.menu_cam_links:
                        // Camera links are started without the flags the other entries use.
                        intent = new Intent(context, CamLinksActivity.class);
                        startActivity(intent);
                        break;

                }
            }
        });

        LayoutInflater inflater =
                (LayoutInflater) getApplicationContext().getSystemService(
                        LAYOUT_INFLATER_SERVICE);
        // The pager header is inflated without a parent and later attached to the list with
        // addHeaderView.
        headerview = inflater.inflate(
                com.rennonor.SchoolDiary.R.layout.header_pager, null, false);
        viewPager = headerview.findViewById(R.id.pager);
        titleIndicator = headerview.findViewById(R.id.titles);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();

        // The pager is sized to the screen height divided by 2.7, truncated: a 1920-pixel-high
        // screen gives (int) 711.1 = 711 pixels.
        params.height = (int) (screenHeight / 2.7);
        // Asks for a new layout pass, because the height change above only mutated the params
        // object.
        viewPager.requestLayout();

        // Loads the profiles for this user and binds them to the pager. setProfiles later rebuilds
        // the same adapter after a delay.
        profiles = IOUtils.getAllProfiles(context, loggedInUserId);
        profileAdapter = new ProfileAdapter(this, profiles, loggedInUserId);
        viewPager.setAdapter(profileAdapter);
        // Adds the header before setLists calls setAdapter. Older Android versions, before API 19,
        // only accept header views added before the adapter is set. This is also what shifts every
        // row position by one.
        listView.addHeaderView(headerview);
        // Builds the tile list and attaches the adapter now that the header is in place.
        setLists();
        // Bind the title indicator to the view pager
        titleIndicator.setViewPager(viewPager);
        // The page-change callbacks are empty, so swiping between profiles has no side effect
        // here.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Drives a parallax effect on the header from scroll events.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Parallax effect on the header while it is visible
                if (listView.getFirstVisiblePosition() == 0) {
                    // While the header is the first visible item, it is child 0 and its top turns
                    // negative as the list scrolls. Moving it by half that offset, for example a
                    // top of -200 giving setY(-100), makes it appear to scroll at half speed. Once
                    // the header leaves the screen, updates stop.
                    View v = listView.getChildAt(0);
                    int offset = (v == null) ? 0 : v.getTop();
                    headerview.setY(offset * 0.5f);
                }
            }
        });

        // Logs one analytics event per init call, which runs once per onCreate.
        FirebaseAnalytics.getInstance(this).logEvent("HOME_ACTIVITY_OPENED", null);
    }

    /**
     * Opens the questionnaire list for the given type. For parents it first resolves which child
     * the list is for.
     */
    private void navigateToQuestionnaire(String type) {
        UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);


        // Children linked to the logged-in user in the local database. Only the parent branch uses
        // this list.
        ArrayList<Child> allChildren = db.getChildrenByParent(loggedInUserId);
        if (preferenceManager.getUserRole().equalsIgnoreCase("user")) {
            // A parent with exactly one child goes straight to the questionnaires with that
            // child's id. With zero children or two or more, the parent goes to the child picker
            // instead.
            if (allChildren.size() == 1) {
                Intent intent = new Intent(context, QuestionnairesActivity.class);
                // The whizzards type is rewritten: isWizzards is set to true and the type extra
                // gets the separate whizzard string instead of the string that was passed in.
                if (type.equalsIgnoreCase(getResources().getString(R.string.wizzards))) {
                    intent.putExtra("isWizzards", true);
                    intent.putExtra(context.getString(R.string.type), getResources().getString(R.string.whizzard));
                } else {
                    intent.putExtra(context.getString(R.string.type), type);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("childId", allChildren.get(0).getId());
                context.startActivity(intent);
            } else {
                // The child picker receives the original type plus questionnaires=true, so it
                // knows to continue to questionnaires after a child is chosen.
                Intent intent = new Intent(context, SelectChildActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(context.getString(R.string.type), type);
                intent.putExtra("questionnaires", true);
                context.startActivity(intent);
            }

        } else {
            // Non-parent roles open the questionnaire list directly without a childId extra, using
            // the same whizzards remapping.
            Intent intent = new Intent(context, QuestionnairesActivity.class);
            if (type.equalsIgnoreCase(getResources().getString(R.string.wizzards))) {
                intent.putExtra("isWizzards", true);
                intent.putExtra(context.getString(R.string.type), getResources().getString(R.string.whizzard));
            } else {
                intent.putExtra(context.getString(R.string.type), type);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Reloads the profiles 800 ms later and replaces the pager adapter rather than updating it.
     * The Handler posts to the looper of the calling thread. onResume and the upload success
     * callbacks both call this.
     */
    private void setProfiles() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                profiles = IOUtils.getAllProfiles(context, loggedInUserId);
                profileAdapter = new ProfileAdapter(HomeActivity.this, profiles, loggedInUserId);
                viewPager.setAdapter(profileAdapter);
                profileAdapter.notifyDataSetChanged();
            }
        }, 800);
    }

    private void setLists() {
        // Rebuilds the tile data and sets a brand-new adapter. Any exception while creating or
        // attaching it is only printed, leaving the previous adapter in place.
        menuList = getMenuItems();

        try {
            homeAdapter = new HomeAdapter(context, menuList);
            listView.setAdapter(homeAdapter);
            homeAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted so the scroll to the top runs after the list has processed the new adapter.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Lighter refresh used by the summary broadcast. It keeps the existing adapter, swaps in fresh
     * data and restores the selected position. Before the first adapter is set, it only rebuilds
     * menuList.
     */
    public void setSummary() {
        menuList = getMenuItems();
        if (listView.getAdapter() != null) {
            int index = listView.getSelectedItemPosition();
            homeAdapter.updateData(menuList);
            homeAdapter.notifyDataSetChanged();
            listView.setSelection(index);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the badge from the database each time the screen returns to the front: a positive
        // count shows it, zero hides it.
        int unreadMessages = db.getNotificationCount();
        if (unreadMessages > 0) {
            notiCount.setVisibility(View.VISIBLE);
            notiCount.setText(db.getNotificationCount() + "");
        } else {
            notiCount.setVisibility(View.GONE);
        }


        try {
            // Order of refresh: start the background service, request a fresh summary, set the
            // badge text, schedule the delayed profile reload, then rebuild the list. All of it is
            // in one try block, so an exception skips every later step.
            startService(BackgroundService.getIntent(context, loggedInUserId));
            summaryAPICall();
            notiCount.setText(db.getNotificationCount() + "");
            setProfiles();
            setLists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered in onStart and removed in onStop, so broadcasts are handled
        // only while the activity is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennonor.Summary");
        registerReceiver(receiverBackground, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.rennonor.NotificationCount");
        registerReceiver(receiverNotiBackground, filter2);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the top of onCreate.
        outState.putString("imageFilePath", imageFilePath);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // catch prints it and moves on, and if the first call throws, the second receiver is not
        // unregistered.
        try {
            if (receiverBackground != null)
                unregisterReceiver(receiverBackground);

            if (receiverNotiBackground != null)
                unregisterReceiver(receiverNotiBackground);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a fresh list of tiles parsed from the menu XML for this user, each with a label and
     * a count string. "-" means the tile shows no number. Menu ids with no case below keep
     * whatever the parser gave them.
     */
    private ArrayList<HomeMenu> getMenuItems() {
        UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);

        // Parsed anew on every call, so setLists and setSummary each get fresh HomeMenu objects.
        ArrayList<HomeMenu> menuList = Common.INSTANCE.parseXml(context, R.menu.menu, loggedInUserId);
        // The summary stored in preferences. It is null until one has been saved, and each case
        // below then falls back to a local value or "0".
        Summary summary = preferenceManager.getSummary();
        for (HomeMenu homeMenu : menuList) {
            switch (homeMenu.getMenuId()) {

                case R.id.menu_my_wall:
                    homeMenu.setNotification(getResources().getString(R.string.messages_for_today));
                    if (summary != null) {
                        // Without a summary, the wall count falls back to the unread messages
                        // stored in the local database rather than "0".
                        homeMenu.setNotificationCount(summary.getUnreadMessages() + "");
                    } else {
                        homeMenu.setNotificationCount(db.getUnReadMessages() + "");
                    }
                    break;
                case R.id.menu_noticeboard:
                    homeMenu.setNotification(getResources().getString(R.string.new_text));
                    if (summary != null) {
                        homeMenu.setNotificationCount(summary.getChannelMessages() + "");
                    } else {
                        homeMenu.setNotificationCount("0");
                    }
                    break;
                case R.id.menu_quiz:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    // "-" is used by every click-to-view tile in place of a number.
                    homeMenu.setNotificationCount("-");
                    break;
                case R.id.menu_survey:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;
                case R.id.menu_events:
                    if (summary != null) {
                        homeMenu.setNotificationCount(summary.getEvents() + "");
                    } else {
                        homeMenu.setNotificationCount("0");
                    }
                    homeMenu.setNotification(getResources().getString(R.string.event_for_today));

                    break;

                case R.id.menu_media:
                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");

                    break;

                case R.id.menu_incident:
                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");

                    break;

                case R.id.menu_contacts:
                    homeMenu.setNotification("");
                    // The contacts count always comes from the local database, even when a summary
                    // exists. The notification text set just above is overwritten on the next
                    // line.
                    homeMenu.setNotificationCount(db.getAllContactCount() + "");
                    homeMenu.setNotification(getResources().getString(R.string.contacts));
                    break;

                case R.id.menu_daycare:
                    if (summary != null) {
                        // With a summary, 0 reports shows "0" with the no-reports text. Case 1 and
                        // the default case are identical, so 4 reports shows "4" with the
                        // report-today text.
                        switch (summary.getDaycareReports()) {

                            case 0:
                                homeMenu.setNotificationCount("0");
                                homeMenu.setNotification(getResources().getString(R.string.no_reports_today));
                                break;

                            case 1:
                                homeMenu.setNotificationCount(summary.getDaycareReports() + "");
                                homeMenu.setNotification(getResources().getString(R.string.report_today));
                                break;

                            default:
                                homeMenu.setNotificationCount(summary.getDaycareReports() + "");
                                homeMenu.setNotification(getResources().getString(R.string.report_today));
                                break;
                        }
                    } else {
                        homeMenu.setNotificationCount("0");
                        homeMenu.setNotification(getResources().getString(R.string.no_reports_today));
                    }
                    break;

                case R.id.menu_attendance:
                    homeMenu.setNotification(getResources().getString(R.string.present_today));
                    if (summary != null && summary.getAttendances() != null) {
                        // Formats present over total, for example 23 present of 30 students gives
                        // "23 / 30". It falls back to "0" when the summary or its attendance block
                        // is missing.
                        homeMenu.setNotificationCount(summary.getAttendances().getTotalPresent() + " / " + summary.getAttendances().getAllStudents());
                    } else {
                        homeMenu.setNotificationCount("0");
                    }
                    break;

                case R.id.menu_staff_attendance:
                    homeMenu.setNotification(getResources().getString(R.string.present_today));
                    if (summary != null && summary.getStaffAttendances() != null) {
                        // Same format for staff, with all staff as the denominator.
                        homeMenu.setNotificationCount(summary.getStaffAttendances().getTotalPresent() + " / " + summary.getStaffAttendances().getAllStaff());
                    } else {
                        homeMenu.setNotificationCount("0");
                    }
                    break;

                case R.id.menu_library:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_store:

                    if (Constants.IS_EURO) {
                        // When Constants.IS_EURO is set, the store tile's parsed title is replaced
                        // with a fixed English title.
                        homeMenu.setTitle("Center for Excellence/Store");
                    }

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_exam_report:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_approval:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_whizzards:

                    homeMenu.setNotificationCount("-");
                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    break;

                case R.id.menu_transport:

                    if (summary != null && summary.getTracker() != null) {
                        // Trip count from the summary's tracker block, shown under the trips-today
                        // label, or "0" when that block is missing.
                        homeMenu.setNotificationCount("" + summary.getTracker().getTrips());
                    } else {
                        homeMenu.setNotificationCount("0");
                    }
                    homeMenu.setNotification(getResources().getString(R.string.trips_today));
                    break;

                case R.id.menu_fees:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_time_table:

                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");

                    break;

                case R.id.menu_child_pickup:

                    homeMenu.setNotificationCount("-");
                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));

                    break;

                case R.id.menu_virtual_classroom:
                    // The only label here taken from a literal string instead of a string
                    // resource.
                    homeMenu.setNotification("Join live classes");
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_health_records:
                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;

                case R.id.menu_cam_links:
                    homeMenu.setNotification(getResources().getString(R.string.click_to_view));
                    homeMenu.setNotificationCount("-");
                    break;
            }
        }

        // The caller stores this in the menuList field, which the click handler indexes, so the
        // adapter and the clicks read the same list.
        return menuList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Records the current time as the background time before handling any result, including
        // cancelled ones.
        UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        preferenceManager.setBackgroundTime(DateUtils.getCurrentTime());

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are processed. A cancelled pick or crop leaves imageFilePath and
        // the profiles unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // Request code 1 takes the path already held in imageFilePath, replaces it with
                // the path BitmapUtils.compressImage returns, and sends that file to the crop
                // screen. Any failure shows the image-too-large message.
                case 1:
                    try {
                        imageFilePath = BitmapUtils.compressImage(imageFilePath, context);
                        startCropImage(new File(imageFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, getResources().getString(R.string.bitmap_size_exceed_please_select_another_image), Toast.LENGTH_SHORT).show();
                    }


                    break;

                case 2:
                    try {
                        // For OS versions < KitKat

                        if (Build.VERSION.SDK_INT < 19) {
                            // Below API 19, the Uri's string form is handed straight to
                            // compressImage. From API 19 on, a file path is resolved from the Uri
                            // instead, and no compression is applied.
                            mImgURI = data.getData();
                            String selectedImagePath = mImgURI.toString();
                            imageFilePath = BitmapUtils.compressImage(selectedImagePath, context);

                        }


                        // For OS versions >= KitKat
                        else {
                            mImgURI = data.getData();
                            imageFilePath = BitmapUtils.getPath(AppRennonor.getAppContext(), mImgURI);

                        }
                        // copyImage changes imageFilePath to the copied location only when the
                        // copy succeeds. Otherwise the crop below works on the resolved source
                        // path.
                        copyImage(imageFilePath);
                        startCropImage(new File(imageFilePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, getResources().getString(R.string.bitmap_size_exceed_please_select_another_image), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case PIC_CROP:
                    try {
                        // The crop screen returns its output path as "image-path". If it is null,
                        // nothing else happens.
                        String imgPath = data.getStringExtra("image-path");
                        imageFilePath = imgPath;
                        if (imageFilePath != null) {
                            // ProfileAdapter.selectedPos is the static index of the profile page
                            // the user chose. The new path is shown there before any upload
                            // finishes.
                            profiles.get(ProfileAdapter.selectedPos).setImagePath(imageFilePath);
                            profileAdapter.notifyDataSetChanged();
                            // Parents upload the photo as a child profile update. Every other role
                            // updates its own user profile.
                            if (preferenceManager.getUserRole().equalsIgnoreCase("user")) {

                                ProfileData profileData = profiles.get(ProfileAdapter.selectedPos);
                                final Child child = new Child();
                                child.setId(profileData.getId());
                                child.setImagePath(imageFilePath);
                                Photo photo = new Photo();
                                try {
                                    // Reads the file in 1024-byte chunks and Base64-encodes the
                                    // bytes. A 2500-byte file is read as 1024, 1024 and 452 bytes
                                    // and encodes to ceil(2500/3)*4 = 3336 characters, plus the
                                    // line breaks Base64.DEFAULT inserts every 76 characters.
                                    FileInputStream fis = new FileInputStream(imageFilePath);
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    byte[] b = new byte[1024];
                                    int readNum;
                                    while ((readNum = fis.read(b)) != -1) {
                                        bos.write(b, 0, readNum);
                                    }
                                    byte[] bytes = bos.toByteArray();
                                    photo.setStream(Base64.encodeToString(bytes, Base64.DEFAULT));
                                    photo.setMimeType("image/jpg");
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                child.setPhoto(photo);
                                ArrayList<Child> childList = new ArrayList<>();
                                childList.add(child);
                                // The child update task takes a list, so the single edited child
                                // is wrapped in a one-element list.
                                TaskExecutor.execute(new AttendanceTask.AddChildProfile(new CustomListener.ResponseListener() {
                                    @Override
                                    public void onSuccess(String message, long statusCode) {
                                        Logger.logger("Profile pic updated");
                                        profileAdapter.notifyDataSetChanged();
                                        // On success, the new picture path is stored under the
                                        // child's id, and the pager is reloaded after setProfiles'
                                        // delay.
                                        preferenceManager.setProfilePicPath(child.getId() + "", child.getImagePath());

                                        setProfiles();
                                    }

                                    @Override
                                    public void onError(String message, long statusCode) {

                                        // Upload failure only shows a generic error toast. The
                                        // locally shown image set above stays in place.
                                        Toast.makeText(context, getResources().getString(R.string.msg_error), Toast.LENGTH_SHORT).show();

                                    }
                                }, childList, loggedInUserId));
                            } else {

                                ProfileData profileData = profiles.get(ProfileAdapter.selectedPos);
                                final Profile profile = new Profile();
                                profile.setId(profileData.getId());

                                Photo photo = new Photo();
                                try {
                                    FileInputStream fis = new FileInputStream(imageFilePath);
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    byte[] b = new byte[1024];
                                    int readNum;
                                    while ((readNum = fis.read(b)) != -1) {
                                        bos.write(b, 0, readNum);
                                    }
                                    byte[] bytes = bos.toByteArray();
                                    photo.setStream(Base64.encodeToString(bytes, Base64.DEFAULT));
                                    photo.setMimeType("image/jpg");
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                profile.setPhoto(photo);

                                // The user update goes through UpdateProfileTask with the profile
                                // id and encoded photo.
                                TaskExecutor.execute(new UserTask.UpdateProfileTask(context, profile, new CustomListener.SignupListener() {
                                    @Override
                                    public void onSuccess(String response) {

                                        profileAdapter.notifyDataSetChanged();
                                        // The saved path is keyed by the id in the server
                                        // response, not by the local profile id.
                                        UserResponse userResponse = new Gson().fromJson(response, UserResponse.class);
                                        preferenceManager.setProfilePicPath(userResponse.getId() + "", imageFilePath);

                                        setProfiles();
                                    }

                                    @Override
                                    public void onError(String data) {

                                    }

                                    @Override
                                    public void onUnauthorized() {
                                    }
                                }, loggedInUserId));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                // The PIC_CROP case has no break and falls into default, which only breaks.
                default:
                    break;
            }
        }
    }

    /**
     * Copies the chosen image into a fixed folder on external storage under the same file name. On
     * success, imageFilePath points at the copy.
     */
    private void copyImage(String scrPath) {
        // For a source path ending in IMG_1.jpg, the destination is the external storage root
        // followed by /School Diary/Media/School Diary Images/IMG_1.jpg.
        String dstPath = Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Images/" + new File(scrPath).getName();

        InputStream in;
        OutputStream out;
        try {

            File dst = new File(dstPath);


            in = new FileInputStream(scrPath);
            // FileOutputStream does not create missing parent folders. If the folder is absent,
            // the FileNotFoundException is caught and imageFilePath keeps the source path.
            out = new FileOutputStream(dstPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();
            // Reached only after the whole file has been written and both streams closed.
            imageFilePath = dstPath;
            Logger.logger("Dev copied file path : " + dstPath);
        } catch (FileNotFoundException fnfe1) {
            fnfe1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the crop screen on the given file with scaling on and an aspect of 3:3, which gives a
     * square crop. The result returns under PIC_CROP.
     */
    private void startCropImage(File file) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", file.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, PIC_CROP);
    }

    @Override
    public void onBackPressed() {
        // Sets the flag on UsersListActivity's companion before the default back handling finishes
        // this activity.
        UsersListActivity.Companion.setDestory(true);
        super.onBackPressed();
    }

    /**
     * Called by SettingFragment through the listener interface after one of its items is tapped.
     * It closes every open drawer.
     */
    @Override
    public void itemClicked() {
        drawerLayout.closeDrawers();
    }
}
