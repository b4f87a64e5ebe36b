/*
 * Runs the noticeboard screens end to end under Robolectric against the test server that
 * ServerTest provides, signing in through the home screen and moving between activities by clicks
 * and menu items. Each test then checks both what the views show and what the server's JSON tables
 * now hold. Helpers find channel and notice rows by their visible text and pull each tab's notice
 * list out of the channel's view pager. They also seed or look up rows in the server's shared
 * "notices" table. Some tests afterwards remove the rows they added or put back a field they
 * changed, so later tests see the fixture as before.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennonor.SchoolDiary.activity.ChannelUniversalSearch;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.NotificationActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelApprovalPendingActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelApprovalRejectActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelListActivityKotlin;
import com.rennonor.SchoolDiary.activity.v2.ChannelMessageActivity;
import com.rennonor.SchoolDiary.activity.v2.ExternalShareChannelMsgCreateActivity;
import com.rennonor.SchoolDiary.activity.v2.ShareToChannelActivity;
import com.rennonor.SchoolDiary.activity.v3.ChannelMessageViewsActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateNoticeActivity;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelMessagesAdapter;
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet;
import com.rennonor.SchoolDiary.pojo.ChannelMessage;
import com.rennonor.SchoolDiary.pojo.Tags;
import com.rennonor.SchoolDiary.view.ChipCompletionView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class NoticeJobsTest extends ServerTest {

    /**
     * Signs in with the given account and builds the channel list from the intent that the home
     * screen's noticeboard row starts.
     */
    private static ChannelListActivityKotlin noticeBoard(String login, String password) throws Exception {
        HomeActivity home = home(login, password, 0);
        Intent intent = openHomeRow(home, R.id.menu_noticeboard);
        ChannelListActivityKotlin list = build(intent, ChannelListActivityKotlin.class);
        return list;
    }

    /** The channel row showing that name, with every group opened as a user would. */
    private static View channelRow(Activity activity, String name) {
        ExpandableListView list = activity.findViewById(R.id.listChild);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) list.expandGroup(g);
        // Child rows exist as views only after a layout pass, so without this the groups just
        // expanded would add nothing to getChildCount. Only rows that fit on screen are searched.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.channelName);
            // getText returns a CharSequence, so contentEquals compares its characters where
            // equals against the String would fail on a non-String text.
            if (label != null && name.contentEquals(label.getText())) return list.getChildAt(i);
        }
        // Reaching here means no laid-out row carries that name, which also serves as the
        // assertion that the account can see the channel.
        throw new AssertionError("no channel row " + name);
    }

    /**
     * The click only starts the activity, so settle lets that work run before next resolves the
     * started ChannelActivity from the list.
     */
    private static ChannelActivity openChannel(ChannelListActivityKotlin list, String name) throws Exception {
        channelRow(list, name).performClick();
        settle();
        return next(list, ChannelActivity.class);
    }

    private static ActionMode actionMode(Activity activity) throws Exception {
        // Reads the list's private action mode through reflection because the test needs its menu
        // to pick pin or next. The field is looked up on ChannelListActivityKotlin, so Field.get
        // throws IllegalArgumentException for an activity of any other class.
        java.lang.reflect.Field field = ChannelListActivityKotlin.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    /** The notice list of a channel tab (0 notices, 1 alerts, 2 homework). */
    private static RecyclerView tab(ChannelActivity channel, int index) {
        ViewPager pager = channel.findViewById(R.id.channelViewPager);
        // Takes the fragment for that page straight from the adapter and uses its root view. This
        // needs the fragment's view to exist already: getView is null before that, and the loop
        // below would then fail.
        ViewGroup page = (ViewGroup) ((ViewPagerAdapter) pager.getAdapter()).getItem(index).getView();
        for (int i = 0; i < page.getChildCount(); i++) {
            // Returns the first direct child that is a RecyclerView, because other views sit
            // beside the list in the page.
            if (page.getChildAt(i) instanceof RecyclerView) return (RecyclerView) page.getChildAt(i);
        }
        throw new AssertionError("no list in tab " + index);
    }

    /** The row views of a list, laid out as on screen. */
    private static List<View> rows(RecyclerView list) {
        // RecyclerView creates row views only during layout, so this runs first. The result holds
        // attached rows only, not every adapter item.
        layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            TextView message = row.findViewById(R.id.textMessage);
            // Matches by substring on the message text, and the first laid-out row that matches
            // wins. Rows without a textMessage view, such as the load-more row, are skipped by the
            // null check.
            if (message != null && message.getText().toString().contains(text)) return row;
        }
        throw new AssertionError("no row with " + text);
    }

    /** The texts of the notices a list holds, the load-more row left out. */
    private static List<String> notices(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Reads the adapter's current list rather than its views, so items that are not laid out
        // still count.
        for (ChannelMessage m : ((ChannelMessagesAdapter) list.getAdapter()).getCurrentList()) {
            if (m.getText() != null) texts.add(m.getText());
        }
        return texts;
    }

    private static JsonObject notice(String text) {
        // Searches from the end of the table, so when several notices share a text the most
        // recently added one is returned.
        for (int i = server.table("notices").size() - 1; i >= 0; i--) {
            JsonObject n = server.table("notices").get(i).getAsJsonObject();
            if (text.equals(n.get("text").getAsString())) return n;
        }
        throw new AssertionError("server holds no notice " + text);
    }

    private static JsonObject addNotice(long channelId, long author, String type, String text, String status, String time) {
        // Starts from a template that fills the array and map fields with empty values, so a
        // seeded notice has the same shape as one the server stores.
        JsonObject n = JsonParser.parseString("{\"schoolId\":1,\"subType\":\"\",\"replyEnabled\":false,\"hashTags\":[],"
                + "\"toIds\":[],\"readBy\":[],\"readAt\":{},\"attachments\":[]}").getAsJsonObject();
        // The id comes from the server's own counter for the table, so seeded rows do not collide
        // with fixture rows.
        n.addProperty("id", server.nextId("notices"));
        n.addProperty("channelId", channelId);
        n.addProperty("createdBy", author);
        n.addProperty("type", type);
        n.addProperty("text", text);
        n.addProperty("status", status);
        // createdAt and updatedAt get the same time, which decides where the notice sorts in the
        // channel lists.
        n.addProperty("createdAt", time);
        n.addProperty("updatedAt", time);
        server.table("notices").add(n);
        // Returns the very object stored in the table, so a caller can later remove it or read the
        // server's changes to it, as C5 reads the new status and text of its seeded notice.
        return n;
    }

    private static TagsBottomSheet sheet(AppCompatActivity activity) {
        // A copy is searched so the loop can append to it without touching the manager's own list.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof TagsBottomSheet) return (TagsBottomSheet) all.get(i);
            // Appends each fragment's children to the list being walked, which makes this a
            // breadth-first search through nested fragments. The loop bound is re-read on every
            // pass, so the new entries are visited too.
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no tag sheet");
    }

    /** Creates a tag in the open tag sheet and ticks it, as a user taps. */
    private static void createAndTickTag(AppCompatActivity activity, String name) throws Exception {
        View sheet = sheet(activity).requireView();
        sheet.findViewById(R.id.newTagButton).performClick();
        settle();
        // The latest dialog is the new-tag dialog that newTagButton just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.entertagName)).setText(name);
        dialog.findViewById(R.id.btnSave).performClick();
        settle();
        RecyclerView tags = sheet.findViewById(R.id.list);
        // Every laid-out tag row whose box shows that name is clicked, so two rows with the same
        // name would both toggle. Each row is expected to have a checkBox.
        for (View row : rows(tags)) {
            CheckBox box = row.findViewById(R.id.checkBox);
            if (name.contentEquals(box.getText())) {
                // The click runs while the box reports pressed, matching the state of a real
                // finger tap.
                box.setPressed(true);
                box.performClick();
                box.setPressed(false);
            }
        }
        // Nothing reaches the notice or the new message until the sheet's apply button is clicked.
        sheet.findViewById(R.id.applyButton).performClick();
        settle();
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText in child order, or null when the tree
        // has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the latest input dialog with that text. */
    private static void answer(String text) throws Exception {
        // The cast needs the latest dialog to be an androidx AlertDialog. The text goes into the
        // first EditText found under its decor view, wherever the layout places it.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Writes into the app's cache directory, replacing any file already there under that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void C1_teacherPinsAGradeChannelAndItStaysPinned() throws Exception {
        ChannelListActivityKotlin list = noticeBoard("vikram.mehta@example.com", "teacher123");

        // channelRow throws when no row matches, so this confirms that the account sees that
        // channel at all.
        assertNotNull(channelRow(list, "All Teachers"));
        View row = channelRow(list, "Class 2 B");
        assertEquals(View.GONE, row.findViewById(R.id.channelPinned).getVisibility());
        // A long click starts the list's action mode, and its menu carries the pin action.
        row.performLongClick();
        settle();
        actionMode(list).getMenu().performIdentifierAction(R.id.action_pin, 0);
        settle();

        // The row is looked up again because the list may rebuild its views after pinning.
        assertEquals(View.VISIBLE, channelRow(list, "Class 2 B").findViewById(R.id.channelPinned).getVisibility());
        // Also checks the local database that getSqliteHelper returns for 201, the teacher's user
        // id in these tests, so the pin is kept beyond the view.
        assertTrue(AppRennonor.getSqliteHelper(201L).mOpenHelper.getChannels().stream()
                .anyMatch(c -> c.getName().equals("Class 2 B") && c.isPinned()));
    }

    @Test
    public void C2_parentReadsAGradeChannelByTabAndOpensAnImage() throws Exception {
        // An image sent without a file name is saved as "<attachmentId>.<subtype>".
        JsonObject image = notice("Complete worksheet 4 (addition) in the maths notebook.")
                .getAsJsonArray("attachments").get(0).getAsJsonObject();
        // This changes the shared server fixture directly, so the app downloads the image with no
        // file name. The end of the test puts a name back.
        image.remove("fileName");
        ChannelListActivityKotlin list = noticeBoard("anita.rao@example.com", "parent123");
        // Shows an unread badge of 1 before the channel is opened.
        assertEquals("1", ((TextView) channelRow(list, "Class 1 A").findViewById(R.id.channelUnread)).getText().toString());
        ChannelActivity channel = openChannel(list, "Class 1 A");

        // The alert appears on tab 1 and the homework on tab 2, and the alert is absent from tab
        // 0, so the tabs split a channel's notices by type.
        assertTrue(notices(tab(channel, 1)).contains("Please send raincoats tomorrow; the class walks to the library."));
        assertTrue(notices(tab(channel, 2)).contains("Complete worksheet 4 (addition) in the maths notebook."));
        assertFalse(notices(tab(channel, 0)).contains("Please send raincoats tomorrow; the class walks to the library."));
        // Opening the channel is expected to record the parent's id, 101, in the notice's readBy
        // on the server.
        assertTrue(notice("Complete worksheet 4 (addition) in the maths notebook.").getAsJsonArray("readBy").toString().contains("101"));

        row(tab(channel, 2), "worksheet 4").findViewById(R.id.image1).performClick();
        ChannelMessageActivity message = next(channel, ChannelMessageActivity.class);
        // Moves the main looper three seconds ahead so delayed work on the message screen, such as
        // saving the image, can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListView attachments = message.findViewById(R.id.listview);
        // Counts attachment rows only, with header views subtracted.
        assertEquals(1, attachments.getAdapter().getCount() - attachments.getHeaderViewsCount());
        // Following the naming rule stated above, the attachment with id 2 and subtype png is
        // saved as 2.png.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "School Diary/Media/School Diary Images/2.png").exists());
        // Puts a file name back on the shared fixture so later tests find one.
        image.addProperty("fileName", "worksheet-4.png");
    }

    @Test
    public void C2_parentOpensAPdfNoticeAndOlderNoticesPageIn() throws Exception {
        // Seeds 22 circulars with i from 10 to 31. i / 2 gives the zero-padded day and 10 + i % 2
        // the hour, so i = 11 lands on day 05 at hour 11, and a higher i sorts as newer.
        for (int i = 10; i < 32; i++) {
            addNotice(3, 301, "notice", "Parents circular " + i, "approved",
                    String.format("2026-11-%02dT%02d:00:00.000Z", i / 2, 10 + i % 2));
        }
        // The first page, shared by the tabs, holds these two and 18 news items.
        addNotice(3, 301, "alert", "Bus 4 runs late today", "approved", "2026-11-20T08:00:00.000Z");
        // The first page holds 20 items in all, which leaves the older circulars for the next
        // page.
        addNotice(3, 301, "homework", "Read chapter 2 at home", "approved", "2026-11-20T09:00:00.000Z");
        ChannelListActivityKotlin list = noticeBoard("anita.rao@example.com", "parent123");
        ChannelActivity parents = openChannel(list, "All Parents");
        RecyclerView notices = tab(parents, 0);
        // Only the 18 notices of type notice from the first page appear on tab 0.
        assertEquals(18, notices(notices).size());
        // Position 18 comes right after the 18 notices at positions 0 to 17, so scrolling there
        // brings the load-more row into layout.
        notices.scrollToPosition(18);
        layout(notices);
        // The last laid-out child is taken to be the load-more row.
        notices.getChildAt(notices.getChildCount() - 1).findViewById(R.id.loadmore).performClick();
        // Waits until the next page has arrived, because loading it is asynchronous.
        settleUntil(() -> notices(notices).size() >= 22);
        assertEquals(22, notices(notices).size());
        // The count reaches 22, and the oldest seeded circular, i = 10, shows that the older page
        // was merged in.
        assertTrue(notices(notices).contains("Parents circular 10"));

        ChannelActivity school = openChannel(list, "Green Valley Public School");
        // Tapping a PDF attachment is expected to hand off to an outside viewer through an
        // ACTION_VIEW intent of type application/pdf, not to open an in-app screen.
        row(tab(school, 0), "School stays closed").findViewById(R.id.image1).performClick();
        waitForNext(school);
        Intent view = shadowOf(school).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void C2_aGradeChannelKeepsItsTabsAfterARotationAndStillRefreshes() throws Exception {
        ChannelListActivityKotlin list = noticeBoard("vikram.mehta@example.com", "teacher123");
        channelRow(list, "Class 1 A").performClick();
        settle();
        // The channel is built through a controller, not with next, so the test can recreate it as
        // on a rotation.
        ActivityController<ChannelActivity> channel =
                Robolectric.buildActivity(ChannelActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        settle();
        channel.recreate();
        settle();
        ViewPager pager = channel.get().findViewById(R.id.channelViewPager);
        // Asks the pager's adapter for page 2 the way the pager itself does, not through getItem
        // as tab does, so the page used belongs to the recreated activity.
        ViewGroup homework = (ViewGroup) ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).requireView();
        // Relies on the list being the second child of the page's root view.
        RecyclerView notices = (RecyclerView) homework.getChildAt(1);
        assertTrue(notices(notices).contains("Complete worksheet 4 (addition) in the maths notebook."));
        // Channel 4 is Class 1 A, going by the channel ids C3 records.
        JsonObject leaf = addNotice(4, 201, "homework", "Bring a leaf for the art class", "approved", "2026-11-20T09:00:00.000Z");
        // The homework page's root is the SwipeRefreshLayout, so a pull on it reloads the
        // recreated tab.
        WallJobsTest.pullDown((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) homework);
        assertTrue(notices(notices).contains("Bring a leaf for the art class"));
        // Removes the seeded notice from the shared table so later tests do not see it.
        server.table("notices").remove(leaf);
    }

    @Test
    public void C3_teacherPostsAHomeworkWithImageTagAndRepliesToTwoGrades() throws Exception {
        ChannelListActivityKotlin list = noticeBoard("vikram.mehta@example.com", "teacher123");
        // The long click selects the first channel and starts the action mode. The plain click
        // then adds a second channel to the selection.
        channelRow(list, "Class 1 A").performLongClick();
        channelRow(list, "Class 2 B").performClick();
        actionMode(list).getMenu().performIdentifierAction(R.id.action_next, 0);
        settle();
        CreateNoticeActivity create = next(list, CreateNoticeActivity.class);

        // Sends with an empty message, which must not reach the server's endpoint for posting to
        // several channels.
        shadowOf(create).clickMenuItem(R.id.action_send);
        settle();
        assertFalse(server.log.stream().anyMatch(l -> l.contains("channelMessages/multiple")));

        type(create, R.id.edtMessage, "Draw your family for the art wall.");
        ((Spinner) create.findViewById(R.id.typeSpinner)).setSelection(2);
        ((CheckBox) create.findViewById(R.id.enableRepliesButton)).setChecked(true);
        // Opens the tag sheet, where createAndTickTag creates the tag, ticks it and applies it to
        // the draft.
        shadowOf(create).clickMenuItem(R.id.action_media_tag);
        settle();
        createAndTickTag(create, "art");
        shadowOf(create).clickMenuItem(R.id.menu_camera);
        settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File photo = file("family.png", png.toByteArray());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo.getPath());
        // Answers the picker with the "all_path" extra, a list of file paths, here holding one 40
        // by 30 PNG.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("all_path", paths));
        settle();
        shadowOf(create).clickMenuItem(R.id.action_send);
        settle();

        // The screen finishes only after a send that got through.
        assertTrue(create.isFinishing());
        JsonArray channels = new JsonArray();
        for (int i = 0; i < server.table("notices").size(); i++) {
            JsonObject n = server.table("notices").get(i).getAsJsonObject();
            if (!"Draw your family for the art wall.".equals(n.get("text").getAsString())) continue;
            // One notice is posted per selected channel. Their channel ids are collected in table
            // order for the check below.
            channels.add(n.get("channelId"));
            assertEquals("homework", n.get("type").getAsString());
            assertTrue(n.get("replyEnabled").getAsBoolean());
            // The tag created in the sheet reaches the server as the notice's hashTags.
            assertEquals("[\"art\"]", n.get("hashTags").toString());
            assertEquals("image/jpg", n.getAsJsonArray("attachments").get(0).getAsJsonObject().get("mimeType").getAsString());
        }
        // Both selected channels, ids 4 and 5, got the notice, and each got it exactly once.
        assertEquals("[4,5]", channels.toString());
    }

    @Test
    public void C4_filesSharedFromAnotherAppBecomeANotice() throws Exception {
        home("vikram.mehta@example.com", "teacher123", 0);
        File pdf = file("timetable.pdf", "%PDF-1.4 timetable".getBytes());
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(pdf));
        // Builds the intent another app sends when it shares files: ACTION_SEND_MULTIPLE with the
        // file Uris in EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        ShareToChannelActivity entry = build(share, ShareToChannelActivity.class);
        androidx.appcompat.app.AlertDialog channels = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = channels.getListView();
        int allTeachers = -1;
        // Finds the picker row for that channel by the item's toString. It stays -1 if no row
        // matches.
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if ("All Teachers".equals(names.getAdapter().getItem(i).toString())) allTeachers = i;
        }
        names.performItemClick(null, allTeachers, allTeachers);
        settle();
        // Builds the compose screen from the intent the entry screen started. The recreate that
        // follows checks that a rotation during the share does not post again.
        ActivityController<ExternalShareChannelMsgCreateActivity> shared = Robolectric.buildActivity(ExternalShareChannelMsgCreateActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        settle();
        shared.recreate();
        settle();

        int posted = 0;
        for (JsonElement e : server.table("notices")) if (e.toString().contains("timetable.pdf")) posted++;
        // Exactly one stored notice mentions the file, so the recreate did not post twice.
        assertEquals(1, posted);
        // The shared notice is stored with the text "PDF".
        JsonObject n = notice("PDF");
        // Channel 2 is the channel picked in the dialog above.
        assertEquals(2, n.get("channelId").getAsLong());
        JsonObject attachment = n.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("timetable.pdf", attachment.get("fileName").getAsString());
        assertEquals("application/pdf", attachment.get("mimeType").getAsString());
    }

    @Test
    public void C5_adminApprovesOneNoticeEditsAndRejectsAnother() throws Exception {
        // Seeds a pending alert from the teacher, user 201, in channel 5. The returned object is
        // the stored row, so the edits made through the screens show up on it.
        JsonObject umbrellas = addNotice(5, 201, "alert", "Bring umbrellas", "pendingApproval", "2026-12-15T04:00:00.000Z");
        ChannelListActivityKotlin list = noticeBoard("priya.nair@example.com", "admin123");
        shadowOf(list).clickMenuItem(R.id.action_pending_approval);
        ChannelApprovalPendingActivity pending = next(list, ChannelApprovalPendingActivity.class);
        RecyclerView rows = pending.findViewById(R.id.approvalList);

        // The root id comes from the com.rennonor.npsdiary R class, not from this package's R. Its
        // long click opens the row's approval actions.
        row(rows, "Class 2 picnic").findViewById(com.rennonor.npsdiary.R.id.root).performLongClick();
        shadowOf(pending).clickMenuItem(R.string.approve);
        settle();
        assertEquals("approved", notice("Class 2 picnic to Cubbon Park on 20 January.").get("status").getAsString());
        // An approved notice leaves the pending list.
        assertFalse(notices(rows).contains("Class 2 picnic to Cubbon Park on 20 January."));

        row(rows, "Bring umbrellas").findViewById(com.rennonor.npsdiary.R.id.root).performLongClick();
        shadowOf(pending).clickMenuItem(R.string.channel_approval_edit);
        // The edit opens an input dialog, and answering it changes the notice's text on the
        // server.
        answer("Bring umbrellas and raincoats");
        assertEquals("Bring umbrellas and raincoats", umbrellas.get("text").getAsString());
        // The row is found again by its edited text.
        row(rows, "Bring umbrellas and raincoats").findViewById(com.rennonor.npsdiary.R.id.root).performLongClick();
        shadowOf(pending).clickMenuItem(R.string.reject);
        // The reject dialog takes the reason, and the server stores it as rejectReason.
        answer("Wrong week");
        assertEquals("rejected", umbrellas.get("status").getAsString());
        assertEquals("Wrong week", umbrellas.get("rejectReason").getAsString());

        // Rejected notices are listed on their own screen, reached from the channel list menu.
        shadowOf(list).clickMenuItem(R.id.action_reject);
        ChannelApprovalRejectActivity rejected = next(list, ChannelApprovalRejectActivity.class);
        assertTrue(notices(rejected.findViewById(R.id.approvalList)).contains("Bring umbrellas and raincoats"));
    }

    @Test
    public void C6_teacherTagsANoticeAndFindsItByTagAndByWord() throws Exception {
        ChannelListActivityKotlin list = noticeBoard("vikram.mehta@example.com", "teacher123");
        ChannelActivity channel = openChannel(list, "Class 1 A");
        // Each notice row has its own tag button, which opens the tag sheet for that notice.
        row(tab(channel, 2), "worksheet 4").findViewById(R.id.tagBtn).performClick();
        settle();
        createAndTickTag(channel, "numbers");

        shadowOf(list).clickMenuItem(R.id.action_search);
        ChannelUniversalSearch search = next(list, ChannelUniversalSearch.class);
        ChipCompletionView field = search.findViewById(R.id.autocomplete_textview);
        // The chip is built with id 1, which assumes that the tag created above got that id.
        field.addObject(new Tags(1L, "numbers"));
        settle();
        RecyclerView results = search.findViewById(R.id.channelList);
        // A tag search lists exactly that one notice.
        assertEquals(List.of("Complete worksheet 4 (addition) in the maths notebook."), notices(results));

        // Removing the chip clears the tag filter, so the word search below runs on its own.
        field.removeObject(new Tags(1L, "numbers"));
        settle();
        field.setText("raincoats");
        // The search runs on the IME search action, as when the keyboard's search key is pressed.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(List.of("Please send raincoats tomorrow; the class walks to the library."), notices(results));
    }

    @Test
    public void C7_teacherSeesWhoViewedANotice() throws Exception {
        ChannelListActivityKotlin list = noticeBoard("vikram.mehta@example.com", "teacher123");
        ChannelActivity channel = openChannel(list, "Class 1 A");
        row(tab(channel, 1), "raincoats").findViewById(R.id.viewMessageButton).performClick();
        ChannelMessageViewsActivity views = next(channel, ChannelMessageViewsActivity.class);

        List<String> names = new ArrayList<>();
        // Rows without a nameValue view are skipped, so only viewer rows are counted.
        for (View row : rows(views.findViewById(R.id.listView))) {
            TextView name = row.findViewById(R.id.nameValue);
            if (name != null) names.add(name.getText().toString());
        }
        assertEquals(List.of("Anita Rao"), names);
    }

    @Test
    public void C8_bellListsNotificationsNewestFirstAndOlderOnesPageIn() throws Exception {
        // Seeds 120 notifications for user 103, the account signed in below. They all share one
        // timestamp, so only their order of insertion can tell them apart.
        for (int i = 0; i < 120; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("id", server.nextId("notifications"));
            n.addProperty("userId", 103);
            n.addProperty("type", "notice");
            n.addProperty("text", "Reminder " + i);
            n.addProperty("timestamp", "2026-12-16T08:00:00.000Z");
            server.table("notifications").add(n);
        }
        HomeActivity home = home("rahul.sharma@example.com", "parent456", 0);
        click(home, R.id.imgNotification);
        NotificationActivity bell = next(home, NotificationActivity.class);
        RecyclerView list = bell.findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        layout(list);
        // The first page holds 100 notifications.
        assertEquals(100, list.getAdapter().getItemCount());
        // The top row is the last one added, so among equal timestamps the later insertion shows
        // first.
        assertEquals("Reminder 119", ((TextView) list.getChildAt(0).findViewById(R.id.notificationText)).getText().toString());

        // Scrolling to 70 and then by a large offset reaches the end of the list, which loads the
        // next page.
        list.scrollToPosition(70);
        layout(list);
        list.scrollBy(0, 20000);
        settle();
        // The count rises past the first 100, so the older notifications arrived on the second
        // page.
        assertEquals(121, list.getAdapter().getItemCount());
    }
}
