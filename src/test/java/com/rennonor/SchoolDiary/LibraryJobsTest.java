/*
 * Drives the library, downloads, attachment pickers, chat wallpaper and external-link screens
 * against the `server` data and the app's per-user SQLite store. Shared helpers prepare the
 * ground. createNotice walks from the notice board to the new-notice screen, and file writes small
 * real JPEGs or minimal PDFs under the app's media folder so pickers find them on disk.
 * saveDownloads pairs those files with local database rows so the downloads grid lists them. The
 * tests check server rows after reserving books and editing links, paging of search results, grid
 * counts under filters, search and tags, a pager kept across recreation, and results passed back
 * through chained activities. Each test logs in through home() before using helpers that read that
 * user's data.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.darsh.multipleimageselect.models.Image;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.BookHistoryActivity;
import com.rennonor.SchoolDiary.activity.BookInformationActivity;
import com.rennonor.SchoolDiary.activity.ExternalLinksActivity;
import com.rennonor.SchoolDiary.activity.ExternalLinksAddActivity;
import com.rennonor.SchoolDiary.activity.ExternalLinksWebViewActivity;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.LibraryActivity;
import com.rennonor.SchoolDiary.activity.SearchBookActivity;
import com.rennonor.SchoolDiary.activity.WallListActivity;
import com.rennonor.SchoolDiary.activity.WallpaperGalleryActivity;
import com.rennonor.SchoolDiary.activity.v2.ChannelListActivityKotlin;
import com.rennonor.SchoolDiary.activity.v2.CustomDocsGalleryActivity;
import com.rennonor.SchoolDiary.activity.v2.CustomGalleryActivity;
import com.rennonor.SchoolDiary.activity.v2.ImagePreviewActivity;
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity;
import com.rennonor.SchoolDiary.activity.v2.SelectChildActivity;
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateNoticeActivity;
import com.rennonor.SchoolDiary.activity.v3.MyDownloadsActivity;
import com.rennonor.SchoolDiary.datalayer.MediaQueries;
import com.rennonor.SchoolDiary.datalayer.TagQueries;
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet;
import com.rennonor.SchoolDiary.pojo.Channel;
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest;
import com.rennonor.SchoolDiary.pojo.ExamReport;
import com.rennonor.SchoolDiary.pojo.LibrarySearchBook;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class LibraryJobsTest extends ServerTest {

    /** Home, the notice board, a long press on the first grade channel and Next: the new-notice screen. */
    static CreateNoticeActivity createNotice(HomeActivity home) throws Exception {
        ChannelListActivityKotlin channels = build(openHomeRow(home, R.id.menu_noticeboard), ChannelListActivityKotlin.class);
        ExpandableListView list = channels.findViewById(R.id.listChild);
        // Groups are expanded first; collapsed groups have no child rows to search.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) list.expandGroup(g);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // getExpandableListPosition turns a flat visible index into a packed group/child
            // position; group header rows are skipped by the type check.
            long position = list.getExpandableListPosition(i);
            if (ExpandableListView.getPackedPositionType(position) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) continue;
            Channel channel = (Channel) list.getExpandableListAdapter()
                    .getChild(ExpandableListView.getPackedPositionGroup(position), ExpandableListView.getPackedPositionChild(position));
            // Only the first channel of type "Grade" is long-pressed, and the loop stops there, so
            // exactly one channel is selected.
            if ("Grade".equals(channel.getType())) {
                list.getChildAt(i).performLongClick();
                break;
            }
        }
        // The Next action is not in the activity's content view, so the whole decor view is laid
        // out before it is looked up.
        View decor = channels.getWindow().getDecorView();
        layout(decor);
        decor.findViewById(R.id.action_next).performClick();
        return next(channels, CreateNoticeActivity.class);
    }

    static File file(String folder, String name, boolean image) throws Exception {
        // mkdirs' result is ignored; an existing folder is fine, and an existing file is
        // overwritten.
        File dir = new File(Environment.getExternalStorageDirectory(), "School Diary/Media/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40×30 bitmap is compressed to JPEG at quality 90, so image decoders see a real
            // image; other files get just a PDF header and end-of-file marker.
            if (image) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        return file;
    }

    private static LibraryActivity library(HomeActivity home) throws Exception {
        Intent intent = openHomeRow(home, R.id.menu_library);
        LibraryActivity library = build(intent, LibraryActivity.class);
        return library;
    }

    private static String title(ListView list, int row) {
        // Adapter items must be LibrarySearchBook.Items, otherwise the cast throws.
        return ((LibrarySearchBook.Items) list.getAdapter().getItem(row)).getTitle();
    }

    private static boolean reserved(long bookId) {
        // True if any reservation row names this book, whatever user made it.
        for (JsonElement e : server.table("libraryReservations")) {
            if (e.getAsJsonObject().get("bookId").getAsLong() == bookId) return true;
        }
        return false;
    }

    @Test
    public void K1_parentSeesIssuedAndReservedBooksReservesAndUnreserves() throws Exception {
        LibraryActivity library = library(home("anita.rao@example.com", "parent123", 0));
        ListView issued = library.findViewById(R.id.issuedList);
        ListView reserved = library.findViewById(R.id.reservedList);
        assertEquals(1, issued.getAdapter().getCount());
        assertEquals("Matilda", title(issued, 0));
        assertEquals("Charlotte's Web", title(reserved, 0));

        // Searching "atlas" and reserving the first result must add a reservation for book 4 on
        // the server.
        type(library, R.id.librarySearch, "atlas");
        click(library, R.id.btnLibrarySearch);
        SearchBookActivity search = next(library, SearchBookActivity.class);
        RecyclerView results = search.findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        layout(results);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnReserve).performClick();
        settle();
        assertTrue(reserved(4));

        // A fresh LibraryActivity reloads both lists from the server; the old instance still holds
        // the lists from before the reservation.
        library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        settle();
        reserved = library.findViewById(R.id.reservedList);
        assertEquals(2, reserved.getAdapter().getCount());
        // The order of reserved rows is not fixed, so the atlas row is found by its title.
        int row = "My First Atlas".equals(title(reserved, 0)) ? 0 : 1;
        reserved.performItemClick(null, row, row);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choice item 1 removes the clicked reservation: afterwards book 4 is gone, book 5
        // remains, and the list shrinks to one row in place.
        choice.getListView().performItemClick(null, 1, 1);
        settle();
        assertTrue(!reserved(4) && reserved(5));
        assertEquals(1, reserved.getAdapter().getCount());
    }

    @Test
    public void K2_searchPagesResultsOpensDetailsAndShowsHistory() throws Exception {
        // Twelve extra books get ids 100–111 and pages 50–61. The ampersand in the titles checks
        // that the query reaches the server intact, and the lowercase search below still matches
        // all of them.
        for (int i = 0; i < 12; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("id", 100 + i);
            b.addProperty("schoolId", 1);
            b.addProperty("title", "Stories & Rhymes " + i);
            b.addProperty("author", "K. Writer");
            b.addProperty("type", "Novel");
            b.addProperty("pages", 50 + i);
            server.table("libraryBooks").add(b);
        }
        LibraryActivity library = library(home("anita.rao@example.com", "parent123", 0));
        click(library, R.id.btnLibrarySearch);
        // An empty search field starts no activity.
        assertNull(shadowOf(library).getNextStartedActivity());

        type(library, R.id.librarySearch, "stories & rhymes");
        click(library, R.id.btnLibrarySearch);
        SearchBookActivity search = next(library, SearchBookActivity.class);
        RecyclerView results = search.findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        layout(results);
        // The first page holds 10 results; scrolling to the end loads the next page, for 12 in
        // all.
        assertEquals(10, results.getAdapter().getItemCount());
        results.scrollBy(0, 5000);
        settle();
        assertEquals(12, results.getAdapter().getItemCount());

        layout(results);
        // Scrolling to position 11 and laying out again makes its holder exist; without this the
        // lookup returns null.
        results.scrollToPosition(11);
        layout(results);
        results.findViewHolderForAdapterPosition(11).itemView.performClick();
        BookInformationActivity info = next(search, BookInformationActivity.class);
        assertEquals("Stories & Rhymes 11", ((TextView) info.findViewById(R.id.titleValue)).getText().toString());
        // Book index 11 has 50 + 11 = 61 pages.
        assertEquals("61", ((TextView) info.findViewById(R.id.pagesValue)).getText().toString());

        // History opens from the original library screen and shows two entries, the issued book
        // first.
        click(library, R.id.btnLibraryHistory);
        BookHistoryActivity history = next(library, BookHistoryActivity.class);
        RecyclerView log = history.findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        layout(log);
        assertEquals(2, log.getAdapter().getItemCount());
        assertEquals("Matilda", ((TextView) log.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtBookTitle)).getText().toString());
    }

    /** A daycare photo and a child's exam report as the app keeps them once saved: files and their rows. */
    static File[] saveDownloads(long userId) throws Exception {
        File photo = file("School Diary Images", "sports_day.jpg", true);
        File report = file("School Diary Documents", "term1_report.pdf", false);
        Calendar day = Calendar.getInstance();
        // Year, month, day, hour and minute are fixed, while seconds and milliseconds still come
        // from the current time.
        day.set(2026, Calendar.DECEMBER, 10, 10, 0);
        DaycareMediaRequest media = new DaycareMediaRequest();
        // The media row's URL names the same file as the local photo written above.
        media.setUrl(server.origin() + "/api/files/sports_day.jpg");
        media.setMimeType("image/jpg");
        new MediaQueries().addDaycarePhotosInStaticMedia(userId, "daycare", day, media);
        ExamReport exam = new ExamReport();
        exam.setChildId(1001);
        exam.setAcademicYearId(1);
        exam.setTermId(1);
        exam.setCreatedOn("2026-12-01T10:00:00.000Z");
        // The report is inserted first and then updated with the media path, so the stored row
        // ends up pointing at the local PDF.
        AppRennonor.getSqliteHelper(userId).mOpenHelper.addExamReport(new ArrayList<>(Collections.singletonList(exam)), 1001);
        exam.setMediaPath(report.getPath());
        AppRennonor.getSqliteHelper(userId).mOpenHelper.updateExamReport(exam);
        // The photo comes first in the array; callers use index 0 to get it.
        return new File[]{photo, report};
    }

    private static RecyclerView grid(MyDownloadsActivity downloads) throws Exception {
        // Settling before layout lets pending loads reach the adapter before holders are created.
        settle();
        RecyclerView grid = downloads.findViewById(R.id.mediaRecyclerView);
        layout(grid);
        return grid;
    }

    private static View cell(RecyclerView grid, int position) {
        // Throws NullPointerException if that position has no laid-out holder.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void K3_myDownloadsListsSavedFilesByDayFiltersOpensSharesForwardsAndDeletes() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        File photo = saveDownloads(101L)[0];
        // Write permission is granted before the screen is set up, because setup runs straight
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class, openHomeRow(home, R.id.menu_media)).setup().get();
        RecyclerView grid = grid(downloads);
        // Two files give four grid items, and under the document filter the PDF is item 1 of 2, so
        // the counts include cells that are not files.
        assertEquals(4, grid.getAdapter().getItemCount());

        click(downloads, R.id.filterDocs);
        grid = grid(downloads);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("term1_report.pdf", ((TextView) cell(grid, 1).findViewById(R.id.txtFileName)).getText().toString());
        // A document cell opens straight into an ACTION_VIEW intent typed as PDF, rather than into
        // the pager.
        cell(grid, 1).performClick();
        Intent open = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        click(downloads, R.id.filterMedia);
        grid = grid(downloads);
        assertEquals(2, grid.getAdapter().getItemCount());
        // A media cell opens the pager dialog tagged "txn_tag".
        cell(grid, 1).performClick();
        settle();
        DialogFragment pager = (DialogFragment) downloads.getSupportFragmentManager().findFragmentByTag("txn_tag");
        pager.getView().findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(downloads).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        pager.getView().findViewById(R.id.btnForward).performClick();
        Intent forward = shadowOf(downloads).getNextStartedActivity();
        assertEquals(SelectChildActivity.class.getName(), forward.getComponent().getClassName());
        // The extra key is spelled as the app reads it.
        assertNotNull(forward.getSerializableExtra("forword"));
        // The pager is dismissed so the long press below reaches the grid.
        pager.dismiss();
        settle();

        cell(grid, 1).performLongClick();
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Delete is item 0 of the long-press menu; it removes the file on disk and leaves one item
        // in the media grid.
        delete.getListView().performItemClick(null, 0, 0);
        settle();
        assertFalse(photo.exists());
        assertEquals(1, grid.getAdapter().getItemCount());

        Toolbar toolbar = downloads.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("term1", true);
        grid = grid(downloads);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void K3_aShorterSearchBringsFilesBackAndTheGridLaysOutWhileATagFilterLoads() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        saveDownloads(101L);
        // Tag 7 belongs to user 101 but no file carries it, so filtering by it must leave the grid
        // empty.
        new TagQueries().addTag(7L, "Sports", 101L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class, openHomeRow(home, R.id.menu_media)).setup().get();
        RecyclerView grid = grid(downloads);
        SearchView search = (SearchView) ((Toolbar) downloads.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("term1", true);
        assertEquals(2, grid(downloads).getAdapter().getItemCount());
        // Shortening the query to "r" matches both file names again, bringing the grid back to all
        // 4 items.
        search.setQuery("r", true);
        assertEquals(4, grid(downloads).getAdapter().getItemCount());

        shadowOf(downloads).clickMenuItem(R.id.action_media_tag);
        settle();
        RecyclerView tags = null;
        // The tag sheet is found by its type among the fragments, since no tag is used to add it.
        for (Fragment f : downloads.getSupportFragmentManager().getFragments()) {
            if (f instanceof TagsBottomSheet) tags = f.getView().findViewById(R.id.list);
        }
        layout(tags);
        CheckBox tag = tags.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox);
        // The checkbox is marked pressed before the click, as a touch would leave it.
        tag.setPressed(true);
        tag.performClick();
        // Only the main looper runs here, not settle, so the layout below happens before the tag
        // lookup has finished.
        shadowOf(Looper.getMainLooper()).idle();
        // The grid lays out again (a thumbnail arrives, a scroll) while the tag's files are looked up.
        grid.requestLayout();
        layout(grid);
        // grid() settles, so the count is read once the tag's empty result has been applied.
        assertEquals(0, grid(downloads).getAdapter().getItemCount());
    }

    @Test
    public void K3_anOpenPagerOutlivesARotationAndSharingSaysSoWhenNoCopyCanBeWritten() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        saveDownloads(101L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MyDownloadsActivity> screen = Robolectric.buildActivity(MyDownloadsActivity.class, openHomeRow(home, R.id.menu_media)).setup();
        click(screen.get(), R.id.filterMedia);
        // Item 1 under the media filter is the photo; clicking it opens the pager before
        // recreation.
        cell(grid(screen.get()), 1).performClick();
        settle();
        screen.recreate();
        settle();
        MyDownloadsActivity downloads = screen.get();
        DialogFragment pager = (DialogFragment) downloads.getSupportFragmentManager().findFragmentByTag("txn_tag");
        // The restored pager still shows the one image, as "1/1".
        assertEquals("1/1", ((TextView) pager.getView().findViewById(R.id.txtPicNumber)).getText().toString());
        // A plain file where the share copy's folder would go: the copy cannot be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "School Diary/temp").createNewFile());
        pager.getView().findViewById(R.id.btnShare).performClick();
        // A failed share copy shows the generic error toast and starts no chooser.
        assertEquals(downloads.getString(R.string.oops_something_went_wrong_please_try_again_later), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(downloads).getNextStartedActivity());
    }

    @Test
    public void K4_pickersReturnImagesWithCaptionAndPdfsAndAWallpaperIsChosen() throws Exception {
        // A teacher account, since the notice board path needs a grade channel to post to.
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        CreateNoticeActivity notice = createNotice(home);
        type(notice, R.id.edtMessage, "Sports day");
        shadowOf(notice).clickMenuItem(R.id.menu_camera);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(notice).getNextStartedActivity();
        // The gallery is built from a copy of the picker intent, and it starts the album picker
        // itself.
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(pick)).setup().get();
        Intent album = shadowOf(gallery).getNextStartedActivity();
        ArrayList<Image> images = new ArrayList<>();
        for (String name : new String[]{"race.jpg", "prize.jpg"}) {
            images.add(new Image(name, file("Camera", name, true).getPath()));
        }
        // The album's result carries Image objects pointing at real JPEGs written just above.
        shadowOf(gallery).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        // Peeked before next() consumes it, so the preview's result can be routed back with the
        // same intent.
        Intent previewIntent = shadowOf(gallery).peekNextStartedActivity();
        ImagePreviewActivity preview = next(gallery, ImagePreviewActivity.class);
        // The preview's caption starts with the message typed on the notice.
        assertEquals("Sports day", ((TextView) preview.findViewById(R.id.previewCaption)).getText().toString());
        type(preview, R.id.previewCaption, "Sports day winners");
        click(preview, R.id.btnPreviewSend);
        shadowOf(gallery).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // The gallery passes the edited caption on under "TEXT".
        assertEquals("Sports day winners", shadowOf(gallery).getResultIntent().getStringExtra("TEXT"));
        // Results go back up the chain in order, preview to gallery and then gallery to notice,
        // which ends with two image attachments.
        shadowOf(notice).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        settle();
        RecyclerView attachments = notice.findViewById(R.id.recyclerView);
        assertEquals(2, attachments.getAdapter().getItemCount());

        File pdf = file("School Diary Documents", "timetable.pdf", false);
        shadowOf(notice).clickMenuItem(R.id.menu_attachment);
        Intent docsIntent = shadowOf(notice).getNextStartedActivity();
        // The document picker shows its file list as a fragment whose root view is the ListView.
        CustomDocsGalleryActivity docs = build(new Intent(docsIntent), CustomDocsGalleryActivity.class);
        ListView files = (ListView) docs.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("timetable.pdf", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        shadowOf(docs).clickMenuItem(R.id.action_update);
        shadowOf(notice).receiveResult(docsIntent, shadowOf(docs).getResultCode(), shadowOf(docs).getResultIntent());
        settle();
        // After the PDF is chosen the attachment list holds one item, so picking a document
        // replaces the two images.
        assertEquals(1, attachments.getAdapter().getItemCount());
        assertTrue(pdf.exists());

        WallListActivity wall = WallJobsTest.wall(home).get();
        WallCommentListActivity chat = WallJobsTest.openThread(wall, 1, "Aarav did very well in today's reading test.");
        shadowOf(chat).clickMenuItem(R.id.menu_chat_wallpaper);
        WallpaperGalleryActivity wallpapers = next(chat, WallpaperGalleryActivity.class);
        Gallery choice = wallpapers.findViewById(R.id.gallery1);
        // Gallery position 2 is stored as "3" for user 201, and the reopened chat uses the third
        // drawable as its background.
        choice.performItemClick(null, 2, 2);
        assertEquals("3", UserPreferenceManager.Companion.forUser(201L).getChatWallpaper());
        assertTrue(wallpapers.isFinishing());
        // The thread is reopened so a new chat screen reads the saved wallpaper.
        chat = WallJobsTest.openThread(wall, 1, "Aarav did very well in today's reading test.");
        assertEquals(R.drawable.image3, shadowOf(chat.findViewById(R.id.list_parent).getBackground()).getCreatedFromResId());
    }

    @Test
    public void K4_thePdfPickerStillListsPdfsAfterARotation() throws Exception {
        CreateNoticeActivity notice = createNotice(home("vikram.mehta@example.com", "teacher123", 0));
        file("School Diary Documents", "timetable.pdf", false);
        // An audio file is written too, but the picker lists only the PDF, hence a count of 1.
        file("School Diary Audio", "rhyme.mp3", false);
        shadowOf(notice).clickMenuItem(R.id.menu_attachment);
        ActivityController<CustomDocsGalleryActivity> docs =
                Robolectric.buildActivity(CustomDocsGalleryActivity.class, new Intent(shadowOf(notice).getNextStartedActivity())).setup();
        settle();
        // After recreation the file list fragment must still hold the PDF and still return
        // RESULT_OK.
        docs.recreate();
        settle();
        ListView files = (ListView) docs.get().getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("timetable.pdf", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        shadowOf(docs.get()).clickMenuItem(R.id.action_update);
        assertEquals(Activity.RESULT_OK, shadowOf(docs.get()).getResultCode());
    }

    @Test
    public void K5_adminAddsEditsDeletesAndOpensExternalLinksAndAPdfOpensInTheViewer() throws Exception {
        HomeActivity home = home("priya.nair@example.com", "admin123", 0);
        // An admin account, whose settings include the external links row.
        home.findViewById(R.id.settingExternalLinks).performClick();
        ExternalLinksActivity links = next(home, ExternalLinksActivity.class);
        ListView list = links.findViewById(R.id.externalLinksList);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(links).clickMenuItem(R.id.action_add_link);
        ExternalLinksAddActivity add = next(links, ExternalLinksAddActivity.class);
        type(add, R.id.edtLink, "https://www.example.org/green-valley/menu");
        type(add, R.id.edtLinkDescription, "Lunch menu");
        // Saving the new link finishes the add screen and creates link id 2 on the server.
        shadowOf(add).clickMenuItem(R.id.action_update);
        settle();
        assertTrue(add.isFinishing());
        JsonObject added = server.find("externalLinks", "id", 2);
        assertEquals("Lunch menu", added.get("description").getAsString());

        // A fresh list screen reloads both links from the server; the old one still shows one.
        links = Robolectric.buildActivity(ExternalLinksActivity.class).setup().get();
        settle();
        list = links.findViewById(R.id.externalLinksList);
        layout(list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the new link; layout above makes the row views exist before they are clicked.
        list.getChildAt(1).findViewById(R.id.edit).performClick();
        ExternalLinksAddActivity edit = next(links, ExternalLinksAddActivity.class);
        type(edit, R.id.edtLinkDescription, "Lunch menu (December)");
        shadowOf(edit).clickMenuItem(R.id.action_update);
        settle();
        assertEquals("Lunch menu (December)", server.find("externalLinks", "id", 2).get("description").getAsString());

        // A long press then the positive button deletes link 1, and the list drops to one row in
        // place.
        list.getChildAt(0).findViewById(R.id.layout).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(server.find("externalLinks", "id", 1));
        assertEquals(1, list.getAdapter().getCount());

        // The list is laid out again because its rows changed after the delete.
        layout(list);
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        ExternalLinksWebViewActivity page = next(links, ExternalLinksWebViewActivity.class);
        assertEquals("https://www.example.org/green-valley/menu", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // The same downloads are stored for user 301, the admin in this test.
        saveDownloads(301L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyDownloadsActivity downloads = Robolectric.buildActivity(MyDownloadsActivity.class, openHomeRow(home, R.id.menu_media)).setup().get();
        RecyclerView grid = grid(downloads);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TextView name = cell(grid, i).findViewById(R.id.txtFileName);
            // The null check skips cells without a file name view; only cells named .jpg are
            // clicked.
            if (name != null && name.getText().toString().endsWith(".jpg")) cell(grid, i).performClick();
        }
        settle();
        ViewPager pager = ((DialogFragment) downloads.getSupportFragmentManager().findFragmentByTag("txn_tag")).getView().findViewById(R.id.pager);
        // The pager built from the photo also holds the report, and tapping the report's page
        // opens the PDF viewer.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("term1_report.pdf".equals(((TextView) pager.getChildAt(i).findViewById(R.id.txtMediaName)).getText().toString())) {
                pager.getChildAt(i).findViewById(R.id.imgDisplay).performClick();
            }
        }
        MyPDFViewerActivity viewer = next(downloads, MyPDFViewerActivity.class);
        assertEquals("term1_report.pdf", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        // The saved PDF holds only a header and end marker, and the viewer is expected to show its
        // error view for it.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdfError).getVisibility());
    }
}
