/*
 * Runs the media screens end to end under Robolectric against the fake server inherited from
 * ServerTest. Each test logs in through home, opens one row of the home menu and builds the
 * activity that row starts, then checks the intents started, the stream handed to a player, the
 * rows the server stored or the replies the Flutter plugins give. The only helper, row, finds a
 * list row by its title. Every test calls settle after a click and before it reads what that click
 * caused.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.FlutterChildPickupActivity;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.RtspPlayerActivity;
import com.rennonor.SchoolDiary.activity.v2.CamLinksActivity;
import com.rennonor.SchoolDiary.activity.v2.TrackerActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateNoticeActivity;
import com.rennonor.SchoolDiary.activity.v3.TrimmerActivity;
import com.rennonor.SchoolDiary.activity.v3.VirtualClassroomsActivity;
import com.rennonor.SchoolDiary.services.VideoUploadingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class MediaJobsTest extends ServerTest {

    /**
     * Lays the list out first so that view holders exist, then walks the adapter positions and
     * returns the first holder whose camTitle text equals the title. It relies on every row being
     * bound after layout, and it throws an AssertionError when no title matches.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, String title) {
        layout(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (title.equals(((TextView) holder.itemView.findViewById(R.id.camTitle)).getText().toString())) return holder;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void L1_classroomWithOneSubjectOpensItsLinkAndOneWithTwoOffersAChoice() throws Exception {
        HomeActivity home = home("rahul.sharma@example.com", "parent456", 0);
        VirtualClassroomsActivity classrooms = build(openHomeRow(home, R.id.menu_virtual_classroom), VirtualClassroomsActivity.class);
        RecyclerView list = classrooms.findViewById(R.id.vcsRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        // Class 2-B has a single subject, so one tap starts an ACTION_VIEW intent straight to that
        // subject's link and shows no choice.
        row(list, "Class 2-B").itemView.performClick();
        settle();
        Intent open = shadowOf(classrooms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://vc.classroom-host.example/class-2b/science", open.getData().toString());

        // Class 1-A has two subjects, so a tap shows a dialog fragment instead of starting a link.
        // The test finds that dialog by its tag and lays out its own list before reading the rows.
        row(list, "Class 1-A").itemView.performClick();
        settle();
        DialogFragment dialog = (DialogFragment) classrooms.getSupportFragmentManager().findFragmentByTag("VirtualClassroomSubjectsDialog");
        RecyclerView subjects = dialog.getView().findViewById(R.id.list);
        layout(subjects);
        assertEquals(2, subjects.getAdapter().getItemCount());
        assertEquals("Mathematics", ((TextView) subjects.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvSubjectName)).getText().toString());
        // Position 1 is Mathematics, so tapping its rootLayout opens the maths link of Class 1-A.
        subjects.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rootLayout).performClick();
        settle();
        assertEquals("https://vc.classroom-host.example/class-1a/maths", shadowOf(classrooms).getNextStartedActivity().getData().toString());
    }

    @Test
    public void L2_cameraLinksListAndThePlayerOpensTheChosenStream() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        CamLinksActivity cams = build(openHomeRow(home, R.id.menu_cam_links), CamLinksActivity.class);
        RecyclerView list = cams.findViewById(R.id.camsRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping a camera row starts the RTSP player, and its VideoView must hold that row's
        // stream URI.
        row(list, "Daycare room").itemView.performClick();
        RtspPlayerActivity player = next(cams, RtspPlayerActivity.class);
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals("rtsp://cams.example/daycare-room", shadowOf(video).getVideoURIString());
    }

    @Test
    public void L3_teacherTrimsAVideoWhichIsCompressedAndUploadedWithItsNotice() throws Exception {
        CreateNoticeActivity notice = LibraryJobsTest.createNotice(home("vikram.mehta@example.com", "teacher123", 0));
        type(notice, R.id.edtMessage, "Annual day dance");
        // The video menu shows a chooser dialog. Item 0 leads to an ACTION_GET_CONTENT pick, and
        // the pick's result is then fed back with the clip's file URI.
        shadowOf(notice).clickMenuItem(R.id.menu_video);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File clip = LibraryJobsTest.file("Camera", "dance.mp4", false);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // Registers one 320x240 AVC video track for the clip's path so that any code reading the
        // file through MediaExtractor finds a video track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[4096]);
        shadowOf(notice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        TrimmerActivity trimmer = next(notice, TrimmerActivity.class);

        DataSource source = DataSource.toDataSource(clip.getPath());
        // MediaInfo(45000, 0) gives the player a 45-second duration and no preparation delay, so
        // the player built below reports a 45000 ms clip.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(45000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(clip.getPath());
        // The prepared callback is called by hand with that player, and this is what hands the
        // trimmer the clip's length before a range is chosen.
        shadowOf((VideoView) trimmer.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(player);
        ((com.jaygoo.widget.RangeSeekBar) trimmer.findViewById(R.id.seekBar)).setProgress(5f, 20f);
        shadowOf(trimmer).clickMenuItem(R.id.trim);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(trimmer.isFinishing());

        Intent upload;
        // Drains the started services until it reaches the VideoUploadingService intent and skips
        // any other service started on the way. If none was started, upload becomes null and the
        // loop throws.
        do upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!VideoUploadingService.class.getName().equals(upload.getComponent().getClassName()));
        // The upload's oldPath is the clip's own file name inside the app's Sent video folder on
        // external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "School Diary/Media/School Diary Video/Sent/dance.mp4").getPath(), upload.getStringExtra("oldPath"));
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and its start command is delivered by hand.
        Robolectric.buildService(VideoUploadingService.class, upload).create().startCommand(0, 1);
        // Settles at most ten times, stopping early once a channel message created by user 201
        // exists.
        for (int i = 0; i < 10 && server.find("channelMessages", "createdById", 201) == null; i++) settle();
        JsonObject posted = null;
        // Picks out the posted notice by its text. If several messages match, the last one wins.
        for (JsonElement e : server.table("channelMessages")) {
            if ("Annual day dance".equals(e.getAsJsonObject().get("text").getAsString())) posted = e.getAsJsonObject();
        }
        assertNotNull(posted);
        assertEquals("video/mp4", posted.getAsJsonArray("attachments").get(0).getAsJsonObject().get("mimeType").getAsString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload service reports that it has finished through notification id 24.
        assertEquals("Video upload complete.", shadowOf(shadowOf(notifications).getNotification(24)).getContentTitle());
    }

    @Test
    public void L4_transportListsTheChildsTripAndRouteAndHoldsAStopAlertRadius() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        TrackerActivity tracker = build(openHomeRow(home, R.id.menu_transport), TrackerActivity.class);
        ListView trips = tracker.findViewById(R.id.tripList);
        // The child has one trip. Opening the tracker also subscribes to trip updates, so the last
        // request logged carries the connection id of user 101.
        assertEquals(1, trips.getAdapter().getCount());
        assertEquals("POST /api/trip/subscribe/" + UserPreferenceManager.Companion.forUser(101L).getConnectionId(), server.log.get(server.log.size() - 1));

        shadowOf(tracker).clickMenuItem(R.id.action_route_alert);
        settle();
        // The route-alert menu first lists the child's two stops. Picking stop 0 opens a second
        // list, and the test picks its option at position 2.
        AlertDialog stops = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, stops.getListView().getAdapter().getCount());
        stops.getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        settle();
        // After those two picks the child record on the server holds 2000 as its in-route alert
        // distance and 1000 as its out-route alert distance.
        assertEquals(2000, server.find("children", "id", 1001).get("inRouteAlertDistance").getAsInt());
        assertEquals(1000, server.find("children", "id", 1001).get("outRouteAlertDistance").getAsInt());

        // Removing both stops from the child's server record makes the same menu show a "No data"
        // toast. The request count taken beforehand shows that no route/alert request was sent.
        JsonObject child = server.find("children", "id", 1001);
        child.remove("inRouteStop");
        child.remove("outRouteStop");
        int requests = server.log.size();
        shadowOf(tracker).clickMenuItem(R.id.action_route_alert);
        settle();
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
        for (String request : server.log.subList(requests, server.log.size())) assertFalse(request.contains("route/alert"));
    }

    @Test
    public void L5_childPickupHostsPluginsAnswerTheDartCalls() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        // The pickup activity is built from the home menu's intent. The first view in its content
        // shows the route it started on.
        FlutterChildPickupActivity pickup = Robolectric.buildActivity(FlutterChildPickupActivity.class, openHomeRow(home, R.id.menu_child_pickup)).setup().get();
        assertEquals("/child-pickup-user", ((TextView) ((ViewGroup) pickup.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        // call sends a method on the named plugin channel and records the reply. Both values must
        // match what the app itself holds: user id 101 and the current authorization header.
        assertEquals("101", call(pickup, "schooldiary.userinfo", "getLoggedInUserId", null).getValue());
        assertEquals(PreferenceManagerKt.INSTANCE.getAuthorization(pickup), call(pickup, "schooldiary.userinfo", "getUserAuthHeader", null).getValue());
        // The database path is the app's database file named after user 101, and the version
        // reported is 36.
        assertEquals(pickup.getDatabasePath("SchoolDiary_101.db").getPath(), call(pickup, "schooldiary.database", "getDbPathForLoggedInUserId", null).getValue());
        assertEquals(36, call(pickup, "schooldiary.database", "getDbVersion", null).getValue());
        // dropAll gets a not-implemented outcome and no value.
        assertEquals(RecordingResult.NOT_IMPLEMENTED, call(pickup, "schooldiary.database", "dropAll", null).getOutcome());
    }
}
