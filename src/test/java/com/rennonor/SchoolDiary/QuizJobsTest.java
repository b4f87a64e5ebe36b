/*
 * Drives the questionnaire screens through Robolectric as a user would, then checks both what the
 * screens show and what the server stored. A parent reaches a list through a Home row and the
 * child picker (forChild). Tabs are found by their fragment class (tab), and rows are read through
 * their title views (titles, position, row). J2 takes a quiz page by page, attaches a photo and a
 * PDF, submits it and reads back the stored entry. J3 builds a quiz as a teacher, stores it, then
 * edits it through the same sheet and screens.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.QuestionnaireActivity;
import com.rennonor.SchoolDiary.activity.QuestionnairesActivity;
import com.rennonor.SchoolDiary.activity.v2.SelectChildActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateMcqsActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateQuestionnaireActivity;
import com.rennonor.SchoolDiary.activity.v3.QuestionDetailsActivity;
import com.rennonor.SchoolDiary.activity.v3.SelectGradesActivity;
import com.rennonor.SchoolDiary.fragments.CreateQuestionnaireFragment;
import com.rennonor.SchoolDiary.fragments.ExpiredQuestionnaireFrag;
import com.rennonor.SchoolDiary.fragments.QuestionnairesFrag;
import com.rennonor.SchoolDiary.pojo.Child;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

public class QuizJobsTest extends CareServerTest {

    /** A parent's Home row of that type, then the child in the child list. */
    private static ActivityController<QuestionnairesActivity> forChild(HomeActivity home, int row, long childId) throws Exception {
        // Opens the picker from the intent that tapping the Home row produced, and lets it settle
        // so the child list is filled before it is read.
        SelectChildActivity pick = build(openHomeRow(home, row), SelectChildActivity.class);
        ListView children = pick.findViewById(R.id.listChild);
        // The loop does not break, so every row whose child id matches is clicked; an id with no
        // row clicks nothing.
        for (int i = 0; i < children.getAdapter().getCount(); i++) {
            if (((Child) children.getAdapter().getItem(i)).getId() == childId) children.performItemClick(null, i, i);
        }
        return go(pick, QuestionnairesActivity.class);
    }

    /** The list of the tab's fragment of that class, laid out. */
    private static RecyclerView tab(Activity list, Class<? extends Fragment> cls) {
        // The cast makes this helper usable only on a QuestionnairesActivity; any other activity
        // throws ClassCastException.
        for (Fragment f : ((QuestionnairesActivity) list).getSupportFragmentManager().getFragments()) {
            // The class must match exactly; a subclass of cls is not returned, so each tab is told
            // apart by its exact fragment class.
            if (f.getClass() == cls) {
                RecyclerView rows = f.getView().findViewById(R.id.questionnairesRecyclerView);
                // Without a layout pass the RecyclerView has no view holders, and
                // findViewHolderForAdapterPosition would return null.
                layout(rows);
                return rows;
            }
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    @Test
    public void J1_parentListsWhizzardsAndApprovalsWithExpiredApart() throws Exception {
        // Row 0 is the first account in the list that appears after login.
        HomeActivity home = home("rahul.sharma@example.com", "parent456", 0);
        // The same child, 1004, is used for all three modules, so the lists differ only by the
        // Home row that opened them.
        QuestionnairesActivity whizzards = forChild(home, R.id.menu_whizzards, 1004).get();
        assertEquals("Spelling whizz\n", titles(tab(whizzards, QuestionnairesFrag.class)));

        QuestionnairesActivity approvals = forChild(home, R.id.menu_approval, 1004).get();
        // Approvals has no active entry; its only questionnaire appears in the expired tab.
        assertEquals("", titles(tab(approvals, QuestionnairesFrag.class)));
        assertEquals("Winter picnic consent\n", titles(tab(approvals, ExpiredQuestionnaireFrag.class)));

        QuestionnairesActivity surveys = forChild(home, R.id.menu_survey, 1004).get();
        assertEquals("Lunch menu feedback\n", titles(tab(surveys, QuestionnairesFrag.class)));
    }

    /**
     * Each title is followed by a newline, so an empty list gives "" and one row gives "Title\n".
     * Only rows that have a holder after layout are read; a row outside the laid-out 720×1280 area
     * has none, and reading it throws NullPointerException.
     */
    private static String titles(RecyclerView rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            out.append(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText()).append("\n");
        }
        return out.toString();
    }

    private static int position(RecyclerView rows, String title) {
        // split drops the trailing empty string, so "A\nB\n" becomes [A, B] and "B" is at position
        // 1. A missing title gives -1.
        return java.util.Arrays.asList(titles(rows).split("\n")).indexOf(title);
    }

    private static RecyclerView.ViewHolder row(RecyclerView rows, int position) {
        // Lays out again first, so holders reflect any change to the adapter since the last pass.
        layout(rows);
        return rows.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void J2_parentTakesAQuizOneQuestionAtATimeAndSubmits() throws Exception {
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        // The controller is kept so the list's lifecycle can be cycled after the quiz returns.
        ActivityController<QuestionnairesActivity> controller = forChild(home, R.id.menu_quiz, 1001);
        QuestionnairesActivity list = controller.get();
        RecyclerView active = tab(list, QuestionnairesFrag.class);
        row(active, position(active, "Shapes and colours")).itemView.findViewById(R.id.textViewView).performClick();
        // The intent is kept: it is handed back to the list with a result once the quiz is done.
        Intent take = shadowOf(list).getNextStartedActivityForResult().intent;
        QuestionnaireActivity quiz = build(take, QuestionnaireActivity.class);

        TextView progress = quiz.findViewById(R.id.progress);
        RecyclerView questions = quiz.findViewById(R.id.questionsRecyclerView);
        // "1/4" means four questions, shown one at a time.
        assertEquals("1/4", progress.getText().toString());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.tvQuestionTimer).getVisibility());
        // The question timer shows only digits.
        assertTrue(((TextView) quiz.findViewById(R.id.tvQuestionTimer)).getText().toString().matches("\\d+"));
        // Checking row 1 here is what the server later stores as optionId 1 "checked".
        row(questions, 1).itemView.findViewById(R.id.option).performClick();
        quiz.findViewById(R.id.nextButton).performClick();
        assertEquals("2/4", progress.getText().toString());
        // Two rows are checked on the second page; the server later stores them as optionIds 4 and
        // 6.
        row(questions, 1).itemView.findViewById(R.id.option).performClick();
        row(questions, 3).itemView.findViewById(R.id.option).performClick();
        quiz.findViewById(R.id.nextButton).performClick();
        ((TextView) row(questions, 1).itemView.findViewById(R.id.text)).setText("Square");
        quiz.findViewById(R.id.nextButton).performClick();
        assertEquals("4/4", progress.getText().toString());
        // On the last page, page 4 of 4, the submit button is shown.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.submitButton).getVisibility());

        // The upload tap opens two dialogs in turn, and the first item is picked in each. The
        // second ends in an activity started for result, which is answered with a photo file.
        row(questions, 1).itemView.findViewById(R.id.uploadDocument).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent gallery = shadowOf(quiz).getNextStartedActivityForResult().intent;
        shadowOf(quiz).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(quiz))));
        // Lets the picked file be handled before the row is tapped again.
        settle();
        // Tapping the attached image opens a dialog; its second item starts another pick, which is
        // answered with a PDF.
        row(questions, 1).itemView.findViewById(R.id.imageDocument).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        File pdf = File.createTempFile("circle", ".pdf", quiz.getCacheDir());
        // The file has a .pdf name and starts with a PDF header; the stored value is later checked
        // for application/pdf.
        Files.write(pdf.toPath(), "%PDF-1.4 circle".getBytes());
        shadowOf(quiz).receiveResult(shadowOf(quiz).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // Leaving the page and coming back checks that the attachment survives a page change.
        quiz.findViewById(R.id.previousButton).performClick();
        quiz.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, row(questions, 1).itemView.findViewById(R.id.imageDocument).getVisibility());
        quiz.findViewById(R.id.submitButton).performClick();
        settle();
        assertTrue(quiz.isFinishing());

        // Finds the entry for questionnaire 1 and child 1001. If there are several, the last one
        // wins; if there is none, entry stays null and the next line throws.
        JsonObject entry = null;
        for (JsonElement e : server.table("questionnaireEntries")) {
            if (e.getAsJsonObject().get("questionnaireId").getAsLong() == 1 && e.getAsJsonObject().get("childId").getAsLong() == 1001) entry = e.getAsJsonObject();
        }
        String values = entry.getAsJsonArray("values").toString();
        // These are exact substrings, so they depend on the server writing "optionId" before
        // "value".
        assertTrue(values, values.contains("{\"optionId\":1,\"value\":\"checked\"}"));
        assertTrue(values, values.contains("{\"optionId\":4,\"value\":\"checked\"}") && values.contains("{\"optionId\":6,\"value\":\"checked\"}"));
        assertTrue(values, values.contains("{\"optionId\":7,\"value\":\"Square\"}"));
        assertTrue(values, values.contains("\"optionId\":8") && values.contains("application/pdf"));

        // Result code 1 tells the list that the quiz was taken. The pause-to-resume cycle then
        // makes the list reload, after which the quiz appears only in the expired tab.
        shadowOf(list).receiveResult(take, 1, null);
        controller.pause().stop().restart().start().resume();
        settle();
        assertFalse(titles(tab(list, QuestionnairesFrag.class)).contains("Shapes and colours"));
        assertTrue(titles(tab(list, ExpiredQuestionnaireFrag.class)).contains("Shapes and colours\n"));
    }

    @Test
    public void J3_teacherCreatesAQuizWithATextQuestionAndAnMcqThenEditsIt() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        // A teacher's Home row opens the list directly, with no child picker, so the controller is
        // built from that intent.
        ActivityController<QuestionnairesActivity> controller = Robolectric.buildActivity(QuestionnairesActivity.class, openHomeRow(home, R.id.menu_quiz)).setup();
        settle();
        QuestionnairesActivity list = controller.get();
        click(list, R.id.createButton);
        View sheet = sheet(list).getView();
        // Saving an empty sheet must be refused with a toast, and nothing is started.
        sheet.findViewById(R.id.saveButton).performClick();
        assertEquals("Please fill all the details.", ShadowToast.getTextOfLatestToast());
        ((TextView) sheet.findViewById(R.id.questionnaireTitle)).setText("Numbers up to 20");
        // Sets the sheet's validity to two days ahead at 17:30.
        validTill(list, sheet, 2);
        sheet.findViewById(R.id.saveButton).performClick();

        SelectGradesActivity grades = next(list, SelectGradesActivity.class);
        RecyclerView gradeRows = grades.findViewById(R.id.recyclerViewList);
        layout(gradeRows);
        for (int i = 0; i < gradeRows.getAdapter().getItemCount(); i++) {
            View gradeRow = gradeRows.findViewHolderForAdapterPosition(i).itemView;
            // startsWith would also match names like "Class 10"; the stored gradeIds of [11] below
            // shows that only one grade ended up selected.
            if (((TextView) gradeRow.findViewById(R.id.txtGradeName)).getText().toString().startsWith("Class 1")) gradeRow.performClick();
        }
        shadowOf(grades).clickMenuItem(R.id.action_next_button);
        ActivityController<CreateQuestionnaireActivity> create = go(grades, CreateQuestionnaireActivity.class);

        // Must come before question(), which taps one of the fab ids on this screen.
        click(create.get(), R.id.createQuestion);
        CreateMcqsActivity text = question(create, R.id.fabText);
        type(text, R.id.imageQuestionEdt, "Write the number after 12.");
        // The text question is worth 1 mark.
        type(text, R.id.marksForDocumentEditText, "1");
        save(create, text);

        CreateMcqsActivity mcq = question(create, R.id.fabMcq);
        click(mcq, R.id.selectQuestionTypeLayout);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        type(mcq, R.id.qNameText, "Which number is even?");
        type(mcq, R.id.marksEditText, "2");
        // Each option is typed and then added, so the list becomes 5, 7, 14, 19 in that order.
        for (String option : new String[]{"5", "7", "14", "19"}) {
            type(mcq, R.id.optionEdtText, option);
            click(mcq, R.id.addOption);
        }
        RecyclerView options = mcq.findViewById(R.id.recyclerView);
        // Row 2 ("14") is marked correct before row 0 ("5") is deleted, leaving 7, 14, 19 with 14
        // correct, as the stored JSON checks.
        row(options, 2).itemView.findViewById(R.id.isCorrectOption).performClick();
        row(options, 0).itemView.findViewById(R.id.deleteButton).performClick();
        // Lays out again after the delete, so the list has holders that match the shortened
        // adapter.
        layout(options);
        save(create, mcq);

        RecyclerView made = create.get().findViewById(R.id.recyclerView);
        assertEquals(2, made.getAdapter().getItemCount());
        // Row 1 is the MCQ, because the text question was saved first.
        row(made, 1).itemView.findViewById(R.id.textViewView).performClick();
        QuestionDetailsActivity details = next(create.get(), QuestionDetailsActivity.class);
        assertEquals("Which number is even?", ((TextView) details.findViewById(R.id.questionText)).getText().toString());
        assertEquals("(Single choice)", ((TextView) details.findViewById(R.id.questionTypeText)).getText().toString());

        // Update on the create screen stores the whole quiz and finishes the screen.
        shadowOf(create.get()).clickMenuItem(R.id.action_update);
        settle();
        assertTrue(create.get().isFinishing());
        JsonObject quiz = null;
        // The quiz is found by title; if several match, the last one wins.
        for (JsonElement e : server.table("questionnaires")) {
            if (e.getAsJsonObject().get("title").getAsString().equals("Numbers up to 20")) quiz = e.getAsJsonObject();
        }
        assertEquals("Quiz", quiz.get("type").getAsString());
        // 11 is the id of the grade whose row was clicked.
        assertEquals("[11]", quiz.get("gradeIds").toString());
        String stored = quiz.getAsJsonArray("questions").toString();
        assertTrue(stored, stored.contains("\"text\":\"Write the number after 12.\",\"type\":\"text\""));
        assertTrue(stored, stored.contains("\"text\":\"14\",\"isCorrectOption\":true") && stored.contains("\"text\":\"7\",\"isCorrectOption\":false"));

        // Cycling the lifecycle makes the list reload, so the new quiz has a row.
        controller.pause().stop().restart().start().resume();
        settle();
        RecyclerView all = tab(list, QuestionnairesFrag.class);
        row(all, position(all, "Numbers up to 20")).itemView.findViewById(R.id.editBtn).performClick();
        settle();
        View edit = sheet(list).getView();
        ((TextView) edit.findViewById(R.id.questionnaireTitle)).setText("Numbers up to 30");
        // Three days ahead this time, to tell the edited date apart from the first one.
        validTill(list, edit, 3);
        edit.findViewById(R.id.saveButton).performClick();
        // The grade and question screens are passed through unchanged, so only the title and date
        // differ.
        SelectGradesActivity again = next(list, SelectGradesActivity.class);
        shadowOf(again).clickMenuItem(R.id.action_next_button);
        CreateQuestionnaireActivity edited = next(again, CreateQuestionnaireActivity.class);
        shadowOf(edited).clickMenuItem(R.id.action_update);
        settle();
        // These checks read the same JsonObject taken from the table before the edit, so they rely
        // on the server changing that stored object in place.
        assertEquals("Numbers up to 30", quiz.get("title").getAsString());
        assertEquals(2, quiz.getAsJsonArray("questions").size());
        // 17:30 is the time picked in validTill.
        assertTrue(quiz.get("validTill").getAsString().endsWith("T17:30:00.000Z"));
    }

    /** Picks the day that many days ahead, at 17:30, as the sheet's "valid till". */
    private static void validTill(QuestionnairesActivity list, View sheet, int days) throws InterruptedException {
        // The tap opens the Caldroid date dialog; settle lets it attach, so it can then be found
        // by its tag.
        sheet.findViewById(R.id.valiTillDateLayout).performClick();
        settle();
        // Uses the current time with the date moved ahead by that many days; only the day matters,
        // because the time is set next.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((CaldroidFragment) list.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT")).getCaldroidListener().onSelectDate(day.getTime(), sheet);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 30);
        // Confirming the time picker completes the "valid till" value on the sheet.
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private static CreateQuestionnaireFragment sheet(QuestionnairesActivity list) throws InterruptedException {
        // Settles first, so a pending fragment transaction that shows the sheet has been
        // committed.
        settle();
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            // isAdded skips earlier sheets that are still listed but no longer attached.
            if (f instanceof CreateQuestionnaireFragment && f.isAdded()) return (CreateQuestionnaireFragment) f;
        }
        throw new AssertionError("no create sheet");
    }

    private static CreateMcqsActivity question(ActivityController<CreateQuestionnaireActivity> create, int fab) throws InterruptedException {
        click(create.get(), fab);
        // Pauses the create screen, as Android does when another activity starts over it; save()
        // resumes it.
        create.pause();
        Intent intent = shadowOf(create.get()).getNextStartedActivityForResult().intent;
        CreateMcqsActivity mcq = build(intent, CreateMcqsActivity.class);
        return mcq;
    }

    private static void save(ActivityController<CreateQuestionnaireActivity> create, CreateMcqsActivity question) throws InterruptedException {
        shadowOf(question).clickMenuItem(R.id.action_update);
        // The question screen must have finished for the save to count.
        assertTrue(question.isFinishing());
        settle();
        // Resuming returns to the create screen after the question screen has closed, so it can
        // show the new question.
        create.resume();
        settle();
    }
}
