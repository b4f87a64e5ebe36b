/*
 * App-wide settings and shared state kept in static fields. These cover the build flavour and the
 * flags derived from it, the home screen class, intent extras, screen refresh flags, the Citrus
 * gateway settings and the permission codes. The non-final fields are process-wide: a value set by
 * one screen stays until another screen changes it or the process ends.
 */
package com.rennonor.SchoolDiary.util;

import com.citrus.sdk.Environment;
import com.rennonor.SchoolDiary.activity.HomeActivity;

import java.util.ArrayList;

public class Constants {

    public enum AppFlavor {
        School_Diary, Zoment, Daycarez, Euro, Euro_Daycarez
    }

    public static final AppFlavor APP_FLAVOR = AppFlavor.School_Diary;
    /**
     * Both flags follow from APP_FLAVOR; with School_Diary both are false.
     */
    public static final boolean IS_DAYCARE = APP_FLAVOR == AppFlavor.Daycarez || APP_FLAVOR == AppFlavor.Euro_Daycarez;
    public static final boolean IS_EURO = APP_FLAVOR == AppFlavor.Euro || APP_FLAVOR == AppFlavor.Euro_Daycarez;

    /**
     * Class object to start as the home screen.
     */
    public static final Class<?> HOME_ACTIVITY = HomeActivity.class;

    // Intent extra carrying a gateway's transaction id to the thank-you screen
    public static final String TRANSACTIONID = "transaction_id";

    // Grade whose children the daycare screens list; set when a daycare grade is chosen
    public static long DaycareGradeId = 0;

    // Refresh flags set by one screen and consumed by another on resume
    public static boolean NEED_CHAT_REFRESH = false;
    public static boolean NEED_REFRESH_FOR_READ = false;
    public static boolean NEED_SUMMARY_REFRESH = false;
    public static boolean NEED_WALL_ADD = false;
    public static boolean NEED_WALL_ITEM_REFRESH = false;

    // Local ids of chat messages still being sent
    public static ArrayList<Long> sendingMessages = new ArrayList<>();

    // Citrus gateway configuration, filled from the server before a payment
    public static String SIGNIN_ID;
    public static String SIGNIN_SECRET;
    public static String SIGNUP_ID;
    public static String SIGNUP_SECRET;
    public static String VANITY;
    public static String BILL_URL;
    public static String BILL_URL_ORG;
    /**
     * Stays NONE until it is set along with the gateway fields above.
     */
    public static Environment environment = Environment.NONE;

    /**
     * Role permissions as the server sends them in the user's permission list.
     */
    public enum Permission {
        /**
         * Codes run from 1 to 27 without gaps, each one more than the constant's ordinal; compare
         * against value, not ordinal.
         */
        My_Downloads(1),
        Messages_View(2),
        NoticeBoard_View(3),
        Events_View(4),
        Attendance_View(5),
        StaffAttendance_Update(6),
        Route_View(7),
        DayCare_View(8),
        Contacts_View(9),
        Fees_View(10),
        Fees_Details(11),
        PerformanceReport_View(12),
        WeeklyPlanner_View(13),
        Library_View(14),
        Store_View(15),
        Observation_View(16),
        Vaccination_View(17),
        Cctv_View(18),
        Survey_View(19),
        Quiz_View(20),
        Approval_View(21),
        Whizzards_View(22),
        Incident_View(23),
        VirtualClassroom_View(24),
        ChildPickup_View(25),
        ChildPickup_Announce(26),
        ChildPickup_Staff(27);

        public final int value;

        Permission(int value) {
            this.value = value;
        }
    }
}
