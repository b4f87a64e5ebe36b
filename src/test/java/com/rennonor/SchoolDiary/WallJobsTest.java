/*
 * Runs the wall's message threads end to end under Robolectric against ServerTest's test server.
 * The app is driven by clicks on its lists and buttons, and results are checked in the adapters
 * and in the server's "messages" and "threads" tables. Other accounts act through call, which
 * sends HTTP requests straight to the server under a session of their own. A test can therefore
 * have someone write while a screen is open, then check how it refreshes. Approval helpers open
 * the approve or reject dialog of a pending row and confirm it, with a typed reason for
 * rejections.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.ImageZomentActivity;
import com.rennonor.SchoolDiary.activity.MessageApproveActivity;
import com.rennonor.SchoolDiary.activity.MessageRejectActivity;
import com.rennonor.SchoolDiary.activity.SearchMessageActivity;
import com.rennonor.SchoolDiary.activity.TagsContactsAcademicListActivity;
import com.rennonor.SchoolDiary.activity.TagsContactsListActivity;
import com.rennonor.SchoolDiary.activity.WallListActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelListActivityKotlin;
import com.rennonor.SchoolDiary.activity.v2.SelectChildActivity;
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity;
import com.rennonor.SchoolDiary.activity.v3.MyDownloadsActivity;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.pojo.Channel;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.pojo.WallResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

public class WallJobsTest extends ServerTest {

    /**
     * Sign-in logins for the three roles these tests use.
     */
    private static final String TEACHER = "vikram.mehta@example.com", PARENT = "anita.rao@example.com",
            ADMIN = "priya.nair@example.com";

    /**
     * Returns the controller, not the activity, so tests can drive its lifecycle, as with pause
     * and restart or with recreate.
     */
    static ActivityController<WallListActivity> wall(HomeActivity home) throws Exception {
        ActivityController<WallListActivity> wall = Robolectric.buildActivity(WallListActivity.class,
                openHomeRow(home, R.id.menu_my_wall)).setup();
        settle();
        return wall;
    }

    private static ListView tabList(WallListActivity wall, int page) {
        ViewPager pager = wall.findViewById(R.id.viewPager);
        // The root view of each page fragment is the ListView itself, and the cast relies on that.
        return (ListView) ((ViewPagerAdapter) pager.getAdapter()).getItem(page).getView();
    }

    /** The texts of the threads shown on a tab of the wall. */
    private static List<String> tab(WallListActivity wall, int page) {
        ListView list = tabList(wall, page);
        List<String> texts = new ArrayList<>();
        // Reads the adapter items as Wall objects, so every thread counts, whether or not its row
        // is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(((Wall) list.getAdapter().getItem(i)).getText());
        return texts;
    }

    /** Taps the thread whose last message has that text and returns the opened chat. */
    static WallCommentListActivity openThread(WallListActivity wall, int page, String text) throws Exception {
        ListView list = tabList(wall, page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Objects.equals lets text be null, which matches a thread whose last message has no
            // text, such as the picture thread B7 opens.
            if (Objects.equals(text, ((Wall) list.getAdapter().getItem(i)).getText())) {
                list.performItemClick(null, i, i);
                return next(wall, WallCommentListActivity.class);
            }
        }
        // The message lists the tab's texts to show what was there instead.
        throw new AssertionError("no thread " + text + " in " + tab(wall, page));
    }

    private static List<String> chat(WallCommentListActivity chat) {
        ListView list = chat.findViewById(R.id.listMessages);
        List<String> texts = new ArrayList<>();
        // Each chat item is a WallResponse, and its text may be null for a picture.
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(((WallResponse) list.getAdapter().getItem(i)).getText());
        return texts;
    }

    private static void send(WallCommentListActivity chat, String text) throws Exception {
        type(chat, R.id.edtMessage, text);
        click(chat, R.id.btnSendText);
    }

    /** Opens a new thread from the wall's compose button to the recipient row with that label. */
    private static WallCommentListActivity compose(WallListActivity wall, String row) throws Exception {
        // The compose button opens the contacts screen first, and the chat opens only after a
        // recipient row is tapped.
        click(wall, R.id.create_message);
        TagsContactsListActivity contacts = next(wall, TagsContactsListActivity.class);
        ListView list = contacts.findViewById(R.id.wallApproveList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the start of the row's string form, so the label can be a prefix, such as
            // "# Class 1-A Parents" for a group. The first match wins.
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(row)) {
                list.performItemClick(null, i, i);
                return next(contacts, WallCommentListActivity.class);
            }
        }
        throw new AssertionError("no recipient " + row);
    }

    private static JsonObject messageWithText(String text) {
        for (JsonElement e : server.table("messages")) {
            // str returns null for a message without text, so picture messages never match. The
            // method returns null when nothing matches.
            if (text.equals(str(e.getAsJsonObject(), "text"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The picture message the server holds from one user to another, or null. */
    private static JsonObject picture(long from, long to) {
        for (JsonElement e : server.table("messages")) {
            JsonObject m = e.getAsJsonObject();
            // Requires every message to carry fromId and a thread that has recipientIds. The
            // sender's id comes from the message and the recipient from its thread.
            if (m.get("fromId").getAsLong() == from && has(threadOf(m).get("recipientIds"), to) && "image/jpg".equals(str(m, "messageType"))) return m;
        }
        return null;
    }

    private static JsonObject threadOf(JsonObject message) {
        return server.find("threads", "id", message.get("threadId").getAsLong());
    }

    private static String str(JsonObject o, String key) {
        // Returns null both for a missing key and for a JSON null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean has(JsonElement array, long id) {
        // The element must be a JSON array, because getAsJsonArray throws on anything else.
        for (JsonElement e : array.getAsJsonArray()) if (e.getAsLong() == id) return true;
        return false;
    }

    /** Another client of the server: a request as that account under a session of its own. */
    private static String call(long loginId, long userId, String method, String path, String body) throws Exception {
        // One session per login id. The login id and the user id passed differ, as login 2 acts as
        // user 103.
        String session = "test-" + loginId;
        JsonObject s = new JsonObject();
        s.addProperty("id", session);
        s.addProperty("loginId", loginId);
        // Gson compares JsonObjects by their members, so a second call with the same login finds
        // the session already there and does not add it again.
        if (!server.table("sessions").contains(s)) server.table("sessions").add(s);
        HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", session);
        // The user id goes in its own header, next to the session in the Authorization header.
        c.setRequestProperty("user-id", String.valueOf(userId));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test. The body is read only after the status is
        // checked.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The pull-to-refresh gesture's end: the layout calls its listener. */
    static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // Reads the layout's private listener through reflection and calls onRefresh on it
        // directly, skipping the gesture. If no listener has been set this throws a
        // NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** Picks a picture from the gallery for the open chat, through its attachment sheet. */
    private static void pickPicture(WallCommentListActivity chat) throws Exception {
        click(chat, R.id.buttonAttachment);
        // The attachment sheet is found by the tag it is shown under, "FullScreenDialog".
        DialogFragment sheet = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("FullScreenDialog");
        sheet.getView().findViewById(R.id.galleryLayout).performClick();
        settle();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The gallery entry starts the app's own multiple-pick action, and the test answers in its
        // place.
        assertEquals("com.rennonor.ACTION_MULTIPLE_PICK", pick.getAction());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(pictureFile().getPath());
        // The reply carries "all_path", a list of paths, here one freshly written PNG.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("all_path", paths));
        settle();
    }

    private static File pictureFile() throws Exception {
        // A temporary file holding a 40 by 30 PNG, so the upload carries real image bytes.
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void B1_teacherHasInboxAndSentTabsAndNewerMessagesComeOnRefresh() throws Exception {
        ActivityController<WallListActivity> teacher = wall(home(TEACHER, "teacher123", 0));
        // The teacher's own message appears on the sent tab, 1, and not on the inbox tab, 0.
        assertTrue(tab(teacher.get(), 1).contains("Reminder: the museum permission slip is due on Friday."));
        assertFalse(tab(teacher.get(), 0).contains("Reminder: the museum permission slip is due on Friday."));

        // Login 2 acting as user 103 writes to the teacher, user 201, while the wall is open.
        call(2, 103, "POST", "message", "{\"messageType\":\"text/plain\",\"text\":\"Can Kabir join the chess club?\",\"recipients\":[201]}");
        // Sends the activity through background and back to foreground. This should fetch newer
        // messages and not reload the whole list.
        teacher.pause().stop().restart().start().resume();
        settle();
        // The server log shows a wall request that asks for messages newer than a given time.
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("GET /api/wall?newerThanDateTime=")));
        assertTrue(tab(teacher.get(), 0).contains("Can Kabir join the chess club?"));
    }

    @Test
    public void B1_aNewerMessageReachesTheInboxAfterARotation() throws Exception {
        ActivityController<WallListActivity> teacher = wall(home(TEACHER, "teacher123", 0));
        call(2, 103, "POST", "message", "{\"messageType\":\"text/plain\",\"text\":\"Is the library open on Saturday?\",\"recipients\":[201]}");
        // Recreates the activity as on a rotation, after a new message has arrived.
        teacher.recreate();
        settle();
        ViewPager pager = teacher.get().findViewById(R.id.viewPager);
        // Gets page 0 through the adapter's instantiateItem, as the pager does, so the list
        // checked belongs to the recreated activity.
        ListView inbox = (ListView) ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).requireView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < inbox.getAdapter().getCount(); i++) texts.add(((Wall) inbox.getAdapter().getItem(i)).getText());
        assertTrue(texts.contains("Is the library open on Saturday?"));
    }

    @Test
    public void B1_parentHasOneList() throws Exception {
        WallListActivity parent = wall(home(PARENT, "parent123", 0)).get();
        // A parent's wall hides the tab strip, so tab page 0 is the only list.
        assertEquals(View.GONE, parent.findViewById(R.id.tabs).getVisibility());
        List<String> list = tab(parent, 0);
        assertTrue(list.contains("Aarav has finished worksheet 4."));
        assertFalse(list.contains("Reminder: the museum permission slip is due on Friday."));
    }

    @Test
    public void B2_parentOpensThreadAndTheReadReceiptReachesTheServer() throws Exception {
        // Login 4 acting as user 301 writes to the parent, user 101.
        call(4, 301, "POST", "message", "{\"messageType\":\"text/plain\",\"text\":\"The sports kit is ready for pickup.\",\"recipients\":[101]}");
        WallListActivity parent = wall(home(PARENT, "parent123", 0)).get();
        WallCommentListActivity chat = openThread(parent, 0, "The sports kit is ready for pickup.");
        assertTrue(chat(chat).contains("The sports kit is ready for pickup."));
        // Opening the thread is expected to add the parent's id, 101, to the message's readBy on
        // the server.
        assertTrue(has(messageWithText("The sports kit is ready for pickup.").get("readBy"), 101));
    }

    @Test
    public void B3_teacherStartsThreadsToAParentWithTextAndImageAndToAGroup() throws Exception {
        WallListActivity teacher = wall(home(TEACHER, "teacher123", 0)).get();
        send(compose(teacher, "Anita Rao"), "Please bring the library book tomorrow.");
        JsonObject text = messageWithText("Please bring the library book tomorrow.");
        assertNotNull(text);
        assertTrue(has(threadOf(text).get("recipientIds"), 101));
        // A thread a teacher starts with a parent is stored as pendingApproval.
        assertEquals("pendingApproval", str(threadOf(text), "status"));

        pickPicture(compose(teacher, "Rahul Sharma"));
        // The picture is stored as a message from user 201 to user 103 that has a file.
        assertNotNull(str(picture(201, 103), "file"));

        // The row starting with "#" is a group. The thread records the group's name without the
        // "#" and gets a broadcast id above 0.
        send(compose(teacher, "# Class 1-A Parents"), "Sports day is on Saturday.");
        JsonObject group = threadOf(messageWithText("Sports day is on Saturday."));
        assertEquals("Class 1-A Parents", str(group, "tagName"));
        assertTrue(group.get("broadcastId").getAsLong() > 0);
    }

    @Test
    public void B3_parentPicksAChildAndWritesToATeacher() throws Exception {
        WallListActivity parent = wall(home(PARENT, "parent123", 0)).get();
        click(parent, R.id.create_message);
        SelectChildActivity children = next(parent, SelectChildActivity.class);
        ListView list = children.findViewById(R.id.listChild);
        // Taps each child row whose first name matches. The staff list for that child opens next.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Aarav".equals(((Child) list.getAdapter().getItem(i)).getFirstName())) list.performItemClick(null, i, i);
        }
        TagsContactsAcademicListActivity staff = next(children, TagsContactsAcademicListActivity.class);
        ListView contacts = staff.findViewById(R.id.wallApproveList);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            // No row on the parent's staff list may contain "(user)".
            assertFalse(String.valueOf(contacts.getAdapter().getItem(i)).contains("(user)"));
            if (String.valueOf(contacts.getAdapter().getItem(i)).startsWith("Vikram Mehta")) contacts.performItemClick(null, i, i);
        }
        send(next(staff, WallCommentListActivity.class), "May Aarav leave early on Friday?");
        JsonObject thread = threadOf(messageWithText("May Aarav leave early on Friday?"));
        assertTrue(has(thread.get("recipientIds"), 201));
        // A parent's thread carries the chosen child's id, 1001, and starts approved, unlike the
        // teacher's thread in the test above.
        assertEquals(1001, thread.get("childId").getAsLong());
        assertEquals("approved", str(thread, "status"));
    }

    @Test
    public void B3_teacherForwardsAPictureFromDownloadsToAnotherParent() throws Exception {
        HomeActivity home = home(TEACHER, "teacher123", 0);
        WallCommentListActivity chat = compose(wall(home).get(), "Rahul Sharma");
        // Sending a picture first puts one into the downloads that the media screen lists.
        pickPicture(chat);
        // The media screen needs external storage write permission to list the files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyDownloadsActivity downloads = build(openHomeRow(home, R.id.menu_media), MyDownloadsActivity.class);
        RecyclerView grid = downloads.findViewById(R.id.mediaRecyclerView);
        layout(grid);
        // Position 1 of the grid is taken to be the picture just sent. Its tap opens a pager
        // dialog under the tag "txn_tag".
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        DialogFragment pager = (DialogFragment) downloads.getSupportFragmentManager().findFragmentByTag("txn_tag");
        pager.getView().findViewById(R.id.btnForward).performClick();
        settle();
        // Forward starts the contacts screen for a result. The test builds that screen from the
        // started intent.
        Intent intent = shadowOf(downloads).getNextStartedActivityForResult().intent;
        TagsContactsListActivity contacts = build(intent, TagsContactsListActivity.class);
        ListView list = contacts.findViewById(R.id.wallApproveList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith("Anita Rao")) list.performItemClick(null, i, i);
        }
        next(contacts, WallCommentListActivity.class);
        // Forwarding sends the picture as a new message from user 201 to user 101.
        assertNotNull(str(picture(201, 101), "file"));
    }

    @Test
    public void B4_parentRepliesAndTheTeacherSeesTheReply() throws Exception {
        WallListActivity parent = wall(home(PARENT, "parent123", 0)).get();
        WallCommentListActivity chat = openThread(parent, 0, "Aarav did very well in today's reading test.");
        send(chat, "Thank you, he loves reading.");
        assertTrue(chat(chat).contains("Thank you, he loves reading."));
        JsonObject reply = messageWithText("Thank you, he loves reading.");
        // The reply joins thread 1, the existing thread, and is addressed to the teacher, user
        // 201.
        assertEquals(1, reply.get("threadId").getAsLong());
        assertTrue(has(reply.get("toIds"), 201));

        WallListActivity teacher = wall(home(TEACHER, "teacher123", 0)).get();
        // The teacher's inbox shows the reply as the thread's latest text, and opening that thread
        // shows the earlier message too.
        assertTrue(tab(teacher, 0).contains("Thank you, he loves reading."));
        assertTrue(chat(openThread(teacher, 0, "Thank you, he loves reading.")).contains("Aarav did very well in today's reading test."));
    }

    @Test
    public void B4_parentRepliesToAHomeworkNoticeAndTheTeacherSeesTheReply() throws Exception {
        String notice = "Complete worksheet 4 (addition) in the maths notebook.";
        WallCommentListActivity reply = replyTo(home("rahul.sharma@example.com", "parent456", 0), notice, WallCommentListActivity.class);
        send(reply, "Kabir finished worksheet 4.");
        // A reply to a notice finishes the chat with RESULT_OK instead of staying open.
        assertTrue(reply.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        JsonObject thread = threadOf(messageWithText("Kabir finished worksheet 4."));
        // The thread points at notice 2 and is filed under the category "Others".
        assertEquals(2, thread.get("channelMessageId").getAsLong());
        assertEquals("Others", str(thread, "category"));

        // For the teacher, the same Reply button opens the wall's list of replies, not a chat.
        WallListActivity replies = replyTo(home(TEACHER, "teacher123", 0), notice, WallListActivity.class);
        assertTrue(tab(replies, 0).contains("Kabir finished worksheet 4."));
    }

    /** Opens Class 1 A's homework tab from the noticeboard and taps Reply on the notice with that text. */
    private static <T extends Activity> T replyTo(HomeActivity home, String text, Class<T> screen) throws Exception {
        ChannelListActivityKotlin channels = build(openHomeRow(home, R.id.menu_noticeboard), ChannelListActivityKotlin.class);
        ExpandableListView list = channels.findViewById(R.id.listChild);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                // Makes each child row through the adapter with no convertView and clicks it. This
                // opens the channel without depending on which rows are laid out.
                if ("Class 1 A".equals(((Channel) groups.getChild(g, c)).getName())) groups.getChildView(g, c, false, null, list).performClick();
            }
        }
        ChannelActivity channel = next(channels, ChannelActivity.class);
        ViewPager pager = channel.findViewById(R.id.channelViewPager);
        // Switches to the homework tab, page 2, so its fragment and list exist before the list is
        // read.
        pager.setCurrentItem(2);
        settle();
        RecyclerView notices = (RecyclerView) ((ViewGroup) ((ViewPagerAdapter) pager.getAdapter()).getItem(2).getView()).getChildAt(1);
        layout(notices);
        for (int i = 0; i < notices.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition returns null for an item that is not laid out, so
            // the notice must be among the rows on screen.
            View row = notices.findViewHolderForAdapterPosition(i).itemView;
            if (text.contentEquals(((TextView) row.findViewById(R.id.textMessage)).getText())) {
                row.findViewById(R.id.replyButton).performClick();
                return next(channel, screen);
            }
        }
        throw new AssertionError("no notice " + text);
    }

    @Test
    public void B4_anEmptyMessageIsNotSent() throws Exception {
        WallCommentListActivity chat = openThread(wall(home(PARENT, "parent123", 0)).get(), 0, "Aarav has finished worksheet 4.");
        int before = server.table("messages").size();
        // A message of spaces only counts as empty. Nothing is stored, and a toast asks for a
        // message.
        send(chat, "   ");
        assertEquals(before, server.table("messages").size());
        assertEquals(chat.getString(R.string.please_enter_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void B5_olderMessagesPageIn() throws Exception {
        String answer = call(4, 301, "POST", "message", "{\"messageType\":\"text/plain\",\"text\":\"Welcome to the new term.\",\"recipients\":[103]}");
        // The POST answer is a JSON array whose first element carries the new thread's id. The
        // replies below are posted into that thread.
        long thread = com.google.gson.JsonParser.parseString(answer).getAsJsonArray().get(0).getAsJsonObject().get("threadId").getAsLong();
        // Adds 100 more messages, so the first one falls outside the page the chat loads first.
        for (int i = 1; i <= 100; i++) {
            call(4, 301, "POST", "thread/" + thread + "/message", "{\"messageType\":\"text/plain\",\"text\":\"Note " + i + "\"}");
        }
        WallCommentListActivity chat = openThread(wall(home("rahul.sharma@example.com", "parent456", 0)).get(), 0, "Note 100");
        // The oldest message is not on the first page.
        assertFalse(chat(chat).contains("Welcome to the new term."));
        // Pulling down in the chat loads older messages, not newer ones, and settleUntil waits for
        // them to arrive.
        pullDown(chat.findViewById(R.id.swipe_refresh_layout));
        settleUntil(() -> chat(chat).contains("Welcome to the new term."));
        assertTrue(chat(chat).contains("Welcome to the new term."));
    }

    @Test
    public void B6_adminApprovesAPendingThreadThatThenShowsAndRejectsAnother() throws Exception {
        // Both messages come from the teacher, user 201, so both threads start pending. The
        // admin's page 2 lists them.
        call(3, 201, "POST", "message", "{\"messageType\":\"text/plain\",\"text\":\"Extra class on Sunday.\",\"recipients\":[103]}");
        call(3, 201, "POST", "message", "{\"messageType\":\"text/plain\",\"text\":\"Bring colour pencils.\",\"recipients\":[103]}");
        WallListActivity admin = wall(home(ADMIN, "admin123", 0)).get();
        ((ViewPager) admin.findViewById(R.id.viewPager)).setCurrentItem(2);
        settle();
        // Row 2 tapped before row 1's approval reply is handled: the reply still removes row 1 only.
        tap(tabList(admin, 2), "Extra class on Sunday.", R.id.btnApprove).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Opens the second row's approve dialog and cancels it, leaving that thread pending.
        tap(tabList(admin, 2), "Bring colour pencils.", R.id.btnApprove).cancel();
        settle();
        assertFalse(tab(admin, 2).contains("Extra class on Sunday."));
        assertTrue(tab(admin, 2).contains("Bring colour pencils."));
        // A reason of one space is refused with a toast, and the thread stays pending on the
        // server.
        review(tabList(admin, 2), "Bring colour pencils.", R.id.btnReject, " ");
        assertEquals(admin.getString(R.string.please_enter_the_reason_for_rejection), ShadowToast.getTextOfLatestToast());
        assertEquals("pendingApproval", str(threadOf(messageWithText("Bring colour pencils.")), "status"));
        review(tabList(admin, 2), "Bring colour pencils.", R.id.btnReject, "Not this week");
        assertEquals("approved", str(threadOf(messageWithText("Extra class on Sunday.")), "status"));
        assertEquals("rejected", str(threadOf(messageWithText("Bring colour pencils.")), "status"));
        assertEquals("Not this week", str(threadOf(messageWithText("Bring colour pencils.")), "rejectReason"));

        // The approve and reject menu items open screens that list past decisions.
        shadowOf(admin).clickMenuItem(R.id.action_approve);
        assertTrue(rows(next(admin, MessageApproveActivity.class)).contains("Extra class on Sunday."));
        shadowOf(admin).clickMenuItem(R.id.action_reject);
        assertTrue(rows(next(admin, MessageRejectActivity.class)).contains("Bring colour pencils."));

        // The parent sees only the approved thread.
        List<String> parent = tab(wall(home("rahul.sharma@example.com", "parent456", 0)).get(), 0);
        assertTrue(parent.contains("Extra class on Sunday."));
        assertFalse(parent.contains("Bring colour pencils."));
    }

    /** Taps approve or reject on the pending row with that text and confirms, with the reason for a reject. */
    private static void review(ListView pending, String text, int button, String reason) throws Exception {
        AlertDialog dialog = tap(pending, text, button);
        settle();
        // A null reason skips the text. Otherwise the dialog's custom view must be the EditText
        // that takes the reason.
        if (reason != null) ((EditText) shadowOf(dialog).getView()).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps approve or reject on the pending row with that text and returns the dialog it opens. */
    private static AlertDialog tap(ListView pending, String text, int button) {
        for (int i = 0; i < pending.getAdapter().getCount(); i++) {
            if (!text.equals(((Wall) pending.getAdapter().getItem(i)).getText())) continue;
            // getView with no convertView builds a fresh row for item i, so this works for rows
            // that are not on screen. The click goes to the button in that row.
            pending.getAdapter().getView(i, null, pending).findViewById(button).performClick();
            return (AlertDialog) ShadowDialog.getLatestDialog();
        }
        throw new AssertionError("not pending: " + text);
    }

    /**
     * MessageRejectActivity is passed here too, which compiles only because it is a
     * MessageApproveActivity.
     */
    private static List<String> rows(MessageApproveActivity list) {
        ListView view = list.findViewById(R.id.wallApproveList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) texts.add(((Wall) view.getAdapter().getItem(i)).getText());
        return texts;
    }

    @Test
    public void B7_searchFindsAMessageByAWordAndAnImageOpensFullScreen() throws Exception {
        byte[] png = Files.readAllBytes(pictureFile().toPath());
        // Login 4 acting as user 301 sends a picture as base64 media to the parent, user 101. This
        // thread has no text.
        call(4, 301, "POST", "message", "{\"messageType\":\"image/jpg\",\"recipients\":[101],\"media\":[{\"key\":\"k1\",\"mimeType\":\"image/jpg\",\"stream\":\""
                + Base64.getEncoder().encodeToString(png) + "\"}]}");
        WallListActivity parent = wall(home(PARENT, "parent123", 0)).get();
        shadowOf(parent).clickMenuItem(R.id.action_search);
        SearchMessageActivity search = next(parent, SearchMessageActivity.class);
        EditText box = search.findViewById(R.id.searchMessageText);
        // The upper-case query must still find the lower-case word, so the search ignores case.
        box.setText("READING");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView hits = search.findViewById(R.id.searchMessageList);
        // Exactly one hit for the word.
        assertEquals(1, hits.getAdapter().getCount());
        hits.performItemClick(null, 0, 0);
        assertTrue(chat(next(search, WallCommentListActivity.class)).contains("Aarav did very well in today's reading test."));

        // A null text finds the picture thread, whose last message has no text.
        WallCommentListActivity chat = openThread(parent, 0, null);
        ListView list = chat.findViewById(R.id.listMessages);
        // Builds row 0 of the chat and taps it to open the picture full screen.
        list.getAdapter().getView(0, null, list).performClick();
        settle();
        ImageZomentActivity full = next(chat, ImageZomentActivity.class);
        File shown = new File(full.getIntent().getStringExtra("image_path"));
        // The full-screen file must match the uploaded PNG byte for byte.
        assertTrue(Arrays.equals(png, Files.readAllBytes(shown.toPath())));
    }
}
