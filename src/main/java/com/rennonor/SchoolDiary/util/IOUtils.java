/*
 * Helpers shared across the app for input checks, device and network facts, the soft keyboard,
 * press effects, images, display text, attendance and event models, and file names and mime types.
 * Nearly every method is static and stateless and works on what it is given, or on the per-user
 * preferences and SQLite helper it looks up. The event converters break one server event into one
 * cached entry per day, and deleteEvent later removes every such entry by id. The mime methods
 * share one convention, "image/jpg" and "audio/mp3", which getType turns back into the registered
 * names.
 */
package com.rennonor.SchoolDiary.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse;
import com.rennonor.SchoolDiary.pojo.AttendanceResponse;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Event;
import com.rennonor.SchoolDiary.pojo.EventDetails;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.ProfileData;
import com.rennonor.SchoolDiary.pojo.Route;
import com.rennonor.SchoolDiary.pojo.StaffAttendanceRequest;
import com.rennonor.SchoolDiary.pojo.UserResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class IOUtils {

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // The value can differ between app signing keys and after a factory reset, so it is not a
        // fixed hardware id.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getGUID() {
        // A new random value on every call; callers that need a stable id must store it.
        return UUID.randomUUID().toString();
    }

    public static void hideKeyBoard(IBinder windowToken) {
        InputMethodManager manager = (InputMethodManager) AppRennonor.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The app context is used because only the token is known; a null token does nothing.
        if (manager != null && windowToken != null) manager.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void hideKeyBoard(EditText editText) {
        if (editText != null) hideKeyBoard(editText.getWindowToken());
    }

    public static void showKeyBoard(EditText editText) {
        if (editText == null) return;
        editText.requestFocus();
        // Focus is requested first because the input method shows only for a focused view.
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Darkens the view while it is pressed.
     */
    public static void buttonEffect(View view) {
        pressEffect(view, 0x50000000);
    }

    /**
     * Lightens the view while it is pressed, for buttons on dark backgrounds.
     */
    public static void buttonEffectWhite(View view) {
        pressEffect(view, 0x70FFFFFF);
    }

    @SuppressLint("ClickableViewAccessibility")
    private static void pressEffect(View view, final int colour) {
        if (view == null) return;
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // An ImageView is tinted over its image, any other view over its background
                    // drawable; a view with no background gets no effect.
                    if (v instanceof ImageView) ((ImageView) v).setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
                    else if (v.getBackground() != null) v.getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                // CANCEL clears the tint too, or a press that slides off the view would stay
                // tinted.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (v instanceof ImageView) ((ImageView) v).clearColorFilter();
                    else if (v.getBackground() != null) v.getBackground().clearColorFilter();
                    v.invalidate();
                    break;
            }
            // False leaves the event unhandled, so clicks and long clicks still reach the view.
            return false;
        });
    }

    /**
     * Decodes an image file scaled down to at most 1024 px on its longer side; null when the file
     * is not an image.
     */
    public static Bitmap decodeFile(File file) {
        if (file == null || !file.exists()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size; when the file is not an image, outWidth and
        // outHeight stay -1 and the loop below never runs.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sampleSize = 1;
        // Doubles the sample size while halving again still leaves at least 1024 px; a 4000 x 3000
        // photo stops at 2 because 4000 / 4 = 1000, and decodes at 2000 x 1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1024) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory uses the sample size as a power-of-two shrink factor, so memory drops by
        // its square.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Downloads the school's logo in the background and keeps it in the app's files as
     * "{name with underscores}9876556789_school_logo.png", where the home screen looks for it.
     */
    public static void loadSchoolLogo(final String url, final String schoolName, final Context context) {
        if (url == null || url.isEmpty() || schoolName == null) return;
        // The application context keeps the worker thread from holding on to an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                HttpURLConnection connection = NetworkUtils.getHttpMedia(url, AppRennonor.getLoggedInUserId());
                // Any status other than 200 ends the download without writing a file, so an older
                // logo stays.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return;
                }
                Bitmap logo;
                try (InputStream in = connection.getInputStream()) {
                    logo = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
                // A body that does not decode as an image writes nothing.
                if (logo == null) return;
                // Spaces become underscores, so "Green Hill" is saved as "Green_Hill" followed by
                // the fixed suffix; any existing file is overwritten.
                File file = new File(appContext.getFilesDir(), schoolName.replace(' ', '_') + "9876556789_school_logo.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    logo.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) {
                // Failures are only printed; the caller is never told.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The pictures for the home header: a parent gets one page per child, anyone else one page
     * for themself. A photo picked on this device wins over the server's image.
     */
    public static ArrayList<ProfileData> getAllProfiles(Context context, long userId) {
        ArrayList<ProfileData> profiles = new ArrayList<>();
        UserPreferenceManager preferences = UserPreferenceManager.Companion.forUser(userId, context);
        // The role is compared ignoring case; only "user" takes the per-child branch, and every
        // other role, or none, gets the current user's own page.
        if ("user".equalsIgnoreCase(preferences.getUserRole())) {
            SqliteHelper helper = AppRennonor.getSqliteHelper(userId);
            // With no database helper for this user the list stays empty.
            if (helper != null) {
                for (Child child : helper.mOpenHelper.getChildrenByParent(userId)) {
                    profiles.add(profile(preferences, child.getId(), child.getImageUrl()));
                }
            }
        } else {
            UserResponse user = preferences.getCurrentUser();
            if (user != null) profiles.add(profile(preferences, user.getId(), user.getImageUrl()));
        }
        return profiles;
    }

    private static ProfileData profile(UserPreferenceManager preferences, long id, String imageUrl) {
        ProfileData profile = new ProfileData();
        profile.setId(id);
        String localPath = preferences.getProfilePicPath(String.valueOf(id));
        // The stored local path is used only while the file still exists; otherwise the server URL
        // is used, which may be null.
        profile.setImagePath(localPath != null && new File(localPath).exists() ? localPath : imageUrl);
        return profile;
    }

    /**
     * Fills in each contact's children line, e.g. "Asha (Grade 1-A), Ravi (Grade 3)".
     */
    public static List<MyContact> getContactWithChildDetails(List<MyContact> contacts) {
        ArrayList<MyContact> result = new ArrayList<>();
        if (contacts == null) return result;
        // The contacts are changed in place and the same objects are returned; null entries are
        // dropped.
        for (MyContact contact : contacts) {
            if (contact == null) continue;
            // A contact without children keeps whatever children line it already had.
            if (contact.getChildren() != null && !contact.getChildren().isEmpty()) {
                StringBuilder details = new StringBuilder();
                for (Child child : contact.getChildren()) {
                    if (details.length() > 0) details.append(", ");
                    details.append(child.getFirstName());
                    // A child with no grade is listed by first name alone.
                    if (child.getGrade() != null) details.append(" (").append(child.getGrade().getDisplayText()).append(")");
                }
                contact.setChildrenDetails(details.toString());
            }
            result.add(contact);
        }
        return result;
    }

    /**
     * The children with their full name made up from the name parts where the server sent none.
     */
    public static ArrayList<Child> getChildDetails(List<Child> children) {
        ArrayList<Child> result = new ArrayList<>();
        if (children == null) return result;
        // Changes the given children in place; null entries are dropped.
        for (Child child : children) {
            if (child == null) continue;
            if (child.getFullName() == null || child.getFullName().trim().isEmpty()) {
                StringBuilder name = new StringBuilder();
                // Blank parts are skipped and the rest joined by single spaces, so "Asha", null, "
                // Rao " gives "Asha Rao"; when all are blank the full name becomes "".
                for (String part : new String[]{child.getFirstName(), child.getMiddleName(), child.getLastName()}) {
                    if (part != null && !part.trim().isEmpty()) {
                        if (name.length() > 0) name.append(' ');
                        name.append(part.trim());
                    }
                }
                child.setFullName(name.toString());
            }
            result.add(child);
        }
        return result;
    }

    /**
     * Every distinct route the children ride, to school and back.
     */
    public static ArrayList<Route> getRouteDetails(List<Child> children) {
        ArrayList<Route> routes = new ArrayList<>();
        if (children == null) return routes;
        for (Child child : children) {
            if (child == null) continue;
            for (Route route : new Route[]{child.getInRoute(), child.getOutRoute()}) {
                // Duplicates are found with Route.equals, and routes keep the order in which they
                // are first seen.
                if (route != null && !routes.contains(route)) routes.add(route);
            }
        }
        return routes;
    }

    /**
     * Reads a birth date sent either as a date string (it contains '-') or as epoch milliseconds
     * in text.
     */
    private static Calendar birthday(Child child) {
        String dateOfBirth = child.getDateOfBirth();
        Calendar calendar = Calendar.getInstance();
        if (dateOfBirth == null || dateOfBirth.isEmpty()) {
            // A missing or unreadable date falls back to the epoch instant, so such children still
            // sort instead of failing.
            calendar.setTime(new Date(0));
        } else if (dateOfBirth.contains("-")) {
            calendar.setTime(DateUtils.getDateFromString(dateOfBirth));
        } else {
            try {
                calendar.setTime(DateUtils.getDateFromLong(Long.parseLong(dateOfBirth)));
            } catch (NumberFormatException e) {
                calendar.setTime(new Date(0));
            }
        }
        return calendar;
    }

    /**
     * Orders by birthday in the year (month, then day), so a month's birthdays read in date order.
     */
    public static ArrayList<Child> getSortByDOB(ArrayList<Child> children) {
        // The input list is copied and left unchanged; a null list or null child throws.
        ArrayList<Child> sorted = new ArrayList<>(children);
        Collections.sort(sorted, (first, second) -> {
            Calendar one = birthday(first);
            Calendar two = birthday(second);
            int byMonth = Integer.compare(one.get(Calendar.MONTH), two.get(Calendar.MONTH));
            // The year is ignored, so 5 March 2012 sorts before 20 March 2010; Collections.sort is
            // stable, so equal birthdays keep their input order.
            return byMonth != 0 ? byMonth : Integer.compare(one.get(Calendar.DAY_OF_MONTH), two.get(Calendar.DAY_OF_MONTH));
        });
        return sorted;
    }

    /**
     * Orders by full name, ignoring case.
     */
    public static ArrayList<Child> getSortChildren(ArrayList<Child> children) {
        ArrayList<Child> sorted = new ArrayList<>(children);
        // A null full name sorts as "", ahead of every real name.
        Collections.sort(sorted, (first, second) -> String.CASE_INSENSITIVE_ORDER.compare(
                first.getFullName() == null ? "" : first.getFullName(),
                second.getFullName() == null ? "" : second.getFullName()));
        return sorted;
    }

    /**
     * Initials for an avatar: "Asha Rao" gives "AR", a single name its first letter.
     */
    public static String getShortName(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        // Splits on runs of whitespace, so middle names are skipped: "Asha Kumari Rao" also gives
        // "AR".
        String[] parts = name.trim().split("\\s+");
        String initials = parts[0].substring(0, 1);
        if (parts.length > 1) initials += parts[parts.length - 1].substring(0, 1);
        return initials.toUpperCase(Locale.getDefault());
    }

    /**
     * Two decimals with the currency of the app flavour, e.g. "₹ 1,250.00".
     */
    public static String getFormatedAmount(Context context, double amount, long forUserId) {
        // The English locale fixes the grouping comma and decimal point whatever the device
        // language, so 1250.5 gives "1,250.50".
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        // The currency sign comes only from the build flag.
        return (Constants.IS_EURO ? "€ " : "₹ ") + format.format(amount);
    }

    /**
     * One entry per child in the given order; a child without an entry for this period counts as
     * absent (mode 0) until marked.
     */
    public static List<AttendanceResponse> childToAttendanceModel(List<AttendanceChildResponse.Attendance> attendance,
                                                                  ArrayList<Child> children, long dateTime,
                                                                  SqliteHelper.DatabaseHandler db, long periodId) {
        ArrayList<AttendanceResponse> result = new ArrayList<>();
        for (Child child : children) {
            AttendanceResponse response = new AttendanceResponse();
            response.setChild(child);
            // Mode 0 is set first so a child with no matching entry keeps it.
            response.setAttendance_Mode(0);
            if (attendance != null) {
                for (AttendanceChildResponse.Attendance entry : attendance) {
                    // An entry must match both the child and the period; the first match wins and
                    // later duplicates are ignored.
                    if (entry.getChildId() == child.getId() && entry.getPeriodId() == periodId) {
                        response.setAttendance_Mode(entry.getMode());
                        break;
                    }
                }
            }
            result.add(response);
        }
        return result;
    }

    /**
     * The grade's attendance as posted: {"dateTime", "periodId", "attendance": [{"childId",
     * "mode", "periodId"}]}, the day given in local server format.
     */
    public static JsonObject AttendanceModelToAttendanceRequest(ArrayList<AttendanceResponse> attendances, long dateTime, long periodId) {
        JsonObject request = new JsonObject();
        // The date is turned into the server format through DateUtils.
        request.addProperty("dateTime", DateUtils.getDateInServerFormat(new Date(dateTime)));
        request.addProperty("periodId", periodId);
        JsonArray entries = new JsonArray();
        for (AttendanceResponse attendance : attendances) {
            JsonObject entry = new JsonObject();
            entry.addProperty("childId", attendance.getChild().getId());
            entry.addProperty("mode", attendance.getAttendance_Mode());
            // The period is repeated on every entry as well as at the top level.
            entry.addProperty("periodId", periodId);
            entries.add(entry);
        }
        request.add("attendance", entries);
        return request;
    }

    public static StaffAttendanceRequest StaffAttendanceModeToAttendanceRequest(Long userId, String mode, Calendar calendar, Long attendanceTypeId) {
        StaffAttendanceRequest request = new StaffAttendanceRequest();
        request.setUserId(userId);
        request.setMode(mode);
        request.setDateTime(DateUtils.getDateInServerFormat(calendar.getTime()));
        // A missing attendance type is sent as 0.
        request.setAttendanceTypeId(attendanceTypeId == null ? 0 : attendanceTypeId);
        return request;
    }

    /**
     * Removes the event with this id from every list of the cached events.
     */
    public static void deleteEvent(Context context, long eventId, long userId) {
        UserPreferenceManager preferences = UserPreferenceManager.Companion.forUser(userId, context);
        EventDetails details = preferences.getEventDetails();
        if (details == null) return;
        removeEvent(details.getSchoolEvents(), eventId);
        removeEvent(details.getGradeEvents(), eventId);
        removeEvent(details.getParentEvents(), eventId);
        removeEvent(details.getStaffEvents(), eventId);
        if (details.getFestivals() != null) {
            Iterator<EventDetails.Festival> festivals = details.getFestivals().iterator();
            while (festivals.hasNext()) {
                if (festivals.next().getEventId() == eventId) festivals.remove();
            }
        }
        // The details are written back even when nothing matched.
        preferences.setEventDetails(details);
    }

    private static void removeEvent(List<? extends EventDetails.BaseEvent> events, long eventId) {
        if (events == null) return;
        // The iterator's remove is used because removing from the list during a for-each loop
        // throws ConcurrentModificationException; the list must allow removal.
        Iterator<? extends EventDetails.BaseEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getEventId() == eventId) iterator.remove();
        }
    }

    /**
     * Completes the server's events from the local database: grades and contacts sent by id only
     * get their names from the stored grades and contacts.
     */
    public static EventDetails getCustomEventDetails(SqliteHelper.DatabaseHandler db, EventDetails details) {
        // Null details give an empty object rather than null; without a database the details come
        // back unchanged.
        if (details == null) return new EventDetails();
        if (db == null) return details;
        // All stored grades are read once and searched for every event.
        ArrayList<Grade> grades = db.getAllGrades();
        if (details.getGradeEvents() != null) {
            for (EventDetails.GradeEvent event : details.getGradeEvents()) {
                if (event.getGrades() == null) continue;
                ArrayList<Grade> known = new ArrayList<>();
                for (Grade grade : event.getGrades()) {
                    Grade stored = findGrade(grades, grade.getId());
                    // A grade is replaced only when the server sent it without a name and a stored
                    // grade has the same id; otherwise the server's grade is kept.
                    known.add(stored != null && grade.getName() == null ? stored : grade);
                }
                event.setGrades(known);
            }
        }
        if (details.getParentEvents() != null) {
            for (EventDetails.ParentEvent event : details.getParentEvents()) {
                // Parent and staff events both keep their contacts in the parents field.
                event.setParents(withStoredContacts(db, event.getParents()));
            }
        }
        if (details.getStaffEvents() != null) {
            for (EventDetails.StaffEvent event : details.getStaffEvents()) {
                event.setParents(withStoredContacts(db, event.getParents()));
            }
        }
        return details;
    }

    /**
     * Linear search; the first grade with the id wins and null means not stored.
     */
    private static Grade findGrade(List<Grade> grades, long id) {
        if (grades == null) return null;
        for (Grade grade : grades) {
            if (grade.getId() == id) return grade;
        }
        return null;
    }

    private static ArrayList<MyContact> withStoredContacts(SqliteHelper.DatabaseHandler db, ArrayList<MyContact> contacts) {
        if (contacts == null) return null;
        ArrayList<MyContact> known = new ArrayList<>();
        for (MyContact contact : contacts) {
            // Only contacts without a first name are looked up, and one not found in the database
            // is kept as sent.
            MyContact stored = contact.getFirstName() == null ? db.getContact(String.valueOf(contact.getId())) : null;
            known.add(stored != null ? stored : contact);
        }
        return known;
    }

    /**
     * The days an event covers, from the start day to its end date, each as its own entry, so the
     * cached copy shows on every day like the server's.
     */
    private static ArrayList<Date> eventDays(Event event, Calendar start) {
        ArrayList<Date> days = new ArrayList<>();
        // The start is cloned so the caller's calendar is not moved, and each entry keeps the
        // start's time of day.
        Calendar day = (Calendar) start.clone();
        // Without an end date the event covers only its start day.
        Date last = DateUtils.truncateTime(event.getEndDateTime() == null ? start.getTime() : DateUtils.getDateFromString(event.getEndDateTime()));
        do {
            days.add(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (!DateUtils.truncateTime(day.getTime()).after(last));
        return days;
    }

    private static long eventId(String eventId) {
        try {
            // Quotes and spaces are stripped, so "\"42\"" gives 42; null, blank or non-numeric ids
            // give 0.
            return Long.parseLong(eventId == null ? "" : eventId.replace("\"", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void fill(EventDetails.BaseEvent target, Event event, String eventId, Date day) {
        target.setEventId(eventId(eventId));
        target.setDescription(event.getDescription());
        // Each copy carries its own day rather than the event's start.
        target.setDateTime(DateUtils.getDateInServerFormat(day));
        target.setEventStatus(event.getEventStatus());
        target.setHoliday(event.isHoliday());
        target.setAttachment(event.getAttachment());
    }

    public static ArrayList<EventDetails.SchoolEvent> eventToSchoolEvent(Event event, String eventId, Calendar calendar) {
        ArrayList<EventDetails.SchoolEvent> events = new ArrayList<>();
        for (Date day : eventDays(event, calendar)) {
            EventDetails.SchoolEvent schoolEvent = new EventDetails.SchoolEvent();
            fill(schoolEvent, event, eventId, day);
            events.add(schoolEvent);
        }
        return events;
    }

    public static ArrayList<EventDetails.GradeEvent> eventToGradeEvent(Event event, String eventId, Calendar calendar, long forUserId) {
        ArrayList<Grade> grades = new ArrayList<>();
        SqliteHelper helper = AppRennonor.getSqliteHelper(forUserId);
        if (helper != null && event.getIds() != null) {
            List<Grade> stored = helper.mOpenHelper.getAllGrades();
            // Ids with no stored grade are dropped without notice.
            for (Long id : event.getIds()) {
                Grade grade = findGrade(stored, id);
                if (grade != null) grades.add(grade);
            }
        }
        ArrayList<EventDetails.GradeEvent> events = new ArrayList<>();
        for (Date day : eventDays(event, calendar)) {
            EventDetails.GradeEvent gradeEvent = new EventDetails.GradeEvent();
            fill(gradeEvent, event, eventId, day);
            // Every day's entry shares the same grade list object, so changing one list changes
            // them all.
            gradeEvent.setGrades(grades);
            events.add(gradeEvent);
        }
        return events;
    }

    private static ArrayList<MyContact> contacts(Event event, long forUserId) {
        ArrayList<MyContact> contacts = new ArrayList<>();
        SqliteHelper helper = AppRennonor.getSqliteHelper(forUserId);
        if (helper != null && event.getIds() != null) {
            for (Long id : event.getIds()) {
                // Contacts are looked up by id as text; ids not stored are dropped.
                MyContact contact = helper.mOpenHelper.getContact(String.valueOf(id));
                if (contact != null) contacts.add(contact);
            }
        }
        return contacts;
    }

    public static ArrayList<EventDetails.ParentEvent> eventToParentEvents(Event event, String eventId, Calendar calendar, long forUserId) {
        ArrayList<MyContact> parents = contacts(event, forUserId);
        ArrayList<EventDetails.ParentEvent> events = new ArrayList<>();
        for (Date day : eventDays(event, calendar)) {
            EventDetails.ParentEvent parentEvent = new EventDetails.ParentEvent();
            fill(parentEvent, event, eventId, day);
            // Every day's entry shares the same parents list.
            parentEvent.setParents(parents);
            events.add(parentEvent);
        }
        return events;
    }

    public static ArrayList<EventDetails.StaffEvent> eventToStaffEvents(Event event, String eventId, Calendar calendar, long forUserId) {
        ArrayList<MyContact> staff = contacts(event, forUserId);
        ArrayList<EventDetails.StaffEvent> events = new ArrayList<>();
        for (Date day : eventDays(event, calendar)) {
            EventDetails.StaffEvent staffEvent = new EventDetails.StaffEvent();
            fill(staffEvent, event, eventId, day);
            // Staff are stored through setParents, the same field parent events use.
            staffEvent.setParents(staff);
            events.add(staffEvent);
        }
        return events;
    }

    // ---- files and mime types ----

    /**
     * The app's mime type for a file name; JPEG images are "image/jpg" as everywhere in the app.
     */
    public static String getMimeTypeFromPath(String path) {
        // Upper-case extensions are matched by lowering them first.
        String extension = FileUtils.getFileExtension(path).toLowerCase(Locale.ENGLISH);
        switch (extension) {
            case "jpg":
            case "jpeg":
                // JPEG is returned as "image/jpg" and MP3 as "audio/mp3", not the registered
                // names, to match the rest of the app.
                return "image/jpg";
            case "mp3":
                return "audio/mp3";
            case "3gp":
                return "video/3gp";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Extensions the platform does not know fall back to a generic binary type.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public static String getMimeType(Context context, String path) {
        // Content URIs ask the content resolver first; a file path, or a resolver that returns no
        // type, goes by the file name.
        if (path != null && path.startsWith("content://")) {
            String mimeType = context.getContentResolver().getType(Uri.parse(path));
            if (mimeType != null) return mimeType;
        }
        return getMimeTypeFromPath(path);
    }

    /**
     * A file extension with its dot for a mime type, e.g. ".pdf"; "" when unknown.
     */
    public static String getFileExtension(String mimeType) {
        if (mimeType == null) return "";
        String type = mimeType.toLowerCase(Locale.ENGLISH);
        // Both the app's "image/jpg" and the registered "image/jpeg" map to ".jpg"; case is
        // ignored.
        if (type.equals("image/jpg") || type.equals("image/jpeg")) return ".jpg";
        if (type.equals("audio/mp3") || type.equals("audio/mpeg")) return ".mp3";
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        // For example "application/pdf" gives ".pdf" and an unknown type gives "".
        return extension == null ? "" : "." + extension;
    }

    /**
     * The mime type to hand to other apps: the app's own "image/jpg" and "audio/mp3" become the
     * registered "image/jpeg" and "audio/mpeg".
     */
    public static String getType(String mimeType) {
        // A null type becomes the wildcard so an intent can still match any app.
        if (mimeType == null) return "*/*";
        if (mimeType.equalsIgnoreCase("image/jpg")) return "image/jpeg";
        if (mimeType.equalsIgnoreCase("audio/mp3")) return "audio/mpeg";
        return mimeType;
    }

    public static int getFileIcon(String mimeType) {
        String type = mimeType == null ? "" : mimeType.toLowerCase(Locale.ENGLISH);
        // "pdf" is checked anywhere in the type and before the prefixes; anything unmatched, null
        // included, gets the generic document icon.
        if (type.contains("pdf")) return R.drawable.vector_pdf;
        if (type.startsWith("audio")) return R.drawable.vector_audio_thumbnail;
        if (type.startsWith("image")) return R.drawable.image_placeholder;
        return R.drawable.other_document;
    }

    public static String getFileName(String path) {
        if (path == null) return "";
        // Without a '/' the whole string is returned, since lastIndexOf gives -1; a path ending in
        // '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A name to save a download under: a path already in the app's media folders is kept, any
     * other name loses its folder and extension and keeps only letters, digits, '-' and '_'.
     */
    public static String getNewFileName(String fileName) {
        if (fileName == null) return "";
        // A path already inside the media folders is returned unchanged, folders and extension
        // included.
        if (fileName.contains("/School Diary/Media/")) return fileName;
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character counts, so ".nomedia" keeps its text and becomes
        // "_nomedia".
        if (dot > 0) name = name.substring(0, dot);
        // Every other character becomes '_', so "/x/My Report.v2.pdf" gives "My_Report_v2".
        return name.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // The resolver's mime type is passed along with the URI.
        return FileUtils.tryGetPath(context, uri, context.getContentResolver().getType(uri));
    }
}
