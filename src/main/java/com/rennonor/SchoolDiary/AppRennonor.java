/*
 * Holds the app-wide state that every screen reads statically: the process instance, the logged-in
 * user id, a few selections, and one open database helper per user. onCreate must run before any
 * static caller that needs the instance. It stores that instance, reloads the saved user id, and
 * builds both Dagger components from the same AppModule and NetModule, so both use one API base
 * address. Static fields last for the whole process, so a value set by one screen is seen by every
 * other screen until it changes.
 */
package com.rennonor.SchoolDiary;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.dependencies.components.DaggerDataTasksComponent;
import com.rennonor.SchoolDiary.dependencies.components.DaggerNetComponent;
import com.rennonor.SchoolDiary.dependencies.components.DataTasksComponent;
import com.rennonor.SchoolDiary.dependencies.components.NetComponent;
import com.rennonor.SchoolDiary.dependencies.modules.AppModule;
import com.rennonor.SchoolDiary.dependencies.modules.DataTasksModule;
import com.rennonor.SchoolDiary.dependencies.modules.NetModule;
import com.rennonor.SchoolDiary.pojo.EYFSEntry;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.HashMap;

public class AppRennonor extends Application {

    /** The one setting that points the app at its server, e.g. -Dschooldiary.server=http://127.0.0.1:8080 */
    public static final String SERVER_PROPERTY = "schooldiary.server";
    /**
     * Used when the server property is unset. onCreate appends "/api/" to whichever origin it
     * picks, so the API base is always an origin followed by that suffix.
     */
    private static final String DEFAULT_ORIGIN = "https://app.example";

    private static AppRennonor instance;
    public static long loggedInUserId;
    public static boolean isPaymentCompleted;
    public static boolean paymentStatus;
    public static EYFSEntry eyfsEntry;
    private static Integer selectedAcademicYear;
    private static String feePaymentType;
    /**
     * Per-user helper cache. Entries are only added in this class and never removed, so each
     * user's database is opened at most once per process.
     */
    private static final HashMap<Long, SqliteHelper> helpers = new HashMap<>();

    public String selectedGrade;
    private DataTasksComponent dataTasksComponent;
    private NetComponent netComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because getSqliteHelper and getAppContext read this field. Those static
        // calls depend on onCreate having run.
        instance = this;
        loggedInUserId = PreferenceManagerKt.INSTANCE.getDefaultUserId(this);
        AppModule appModule = new AppModule(this);
        NetModule netModule = new NetModule((getServerOrigin() != null ? getServerOrigin() : DEFAULT_ORIGIN) + "/api/");
        dataTasksComponent = DaggerDataTasksComponent.builder().appModule(appModule).netModule(netModule)
                .dataTasksModule(new DataTasksModule()).build();
        netComponent = DaggerNetComponent.builder().appModule(appModule).netModule(netModule).build();
    }

    /** scheme://host[:port] that replaces the placeholder hosts in the code's URLs; null keeps them. */
    public static String getServerOrigin() {
        return System.getProperty(SERVER_PROPERTY);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static long getLoggedInUserId() {
        return loggedInUserId;
    }

    public static void setLoggedInUserId(long userId) {
        loggedInUserId = userId;
        // Saves the id as well as setting the field, so the next onCreate restores the same user.
        PreferenceManagerKt.INSTANCE.setDefaultUserId(userId, instance);
    }

    /**
     * Synchronized so that two threads asking for a user not yet cached cannot each open a helper
     * and have one replace the other in the map.
     */
    public static synchronized SqliteHelper getSqliteHelper(long userId) {
        SqliteHelper helper = helpers.get(userId);
        if (helper == null) {
            helper = instance.getDatabaseHandler(userId).open();
            helpers.put(userId, helper);
        }
        return helper;
    }

    public SqliteHelper getDatabaseHandler(long userId) {
        return new SqliteHelper(this, userId);
    }

    public static void checkNetworkConnection(Context context) {
        // Only shows a warning. The caller carries on whether the device is online or not.
        if (!IOUtils.isConnectingToInternet(context)) {
            Toast.makeText(context, R.string.please_check_your_internet, Toast.LENGTH_SHORT).show();
        }
    }

    public static void setFeePaymentType(String type) {
        feePaymentType = type;
    }

    public static Integer getSelectedAcademicYear() {
        return selectedAcademicYear;
    }

    public static void setSelectedAcademicYear(Integer year) {
        selectedAcademicYear = year;
    }

    public DataTasksComponent getDataTasksComponent() {
        return dataTasksComponent;
    }

    public NetComponent getNetComponent() {
        return netComponent;
    }
}
