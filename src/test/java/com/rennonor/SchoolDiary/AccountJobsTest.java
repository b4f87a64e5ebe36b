package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.db.SqliteHelper;

import org.junit.Test;

public class AccountJobsTest extends ServerTest {

    @Test
    public void A3_A5_A6_A7_emailLoginSetsUpTheAccountAndOpensHome() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);

        assertEquals(201L, AppRennonor.getLoggedInUserId());
        SqliteHelper.DatabaseHandler db = AppRennonor.getSqliteHelper(201L).mOpenHelper;
        assertTrue(db.getAllGrades().size() > 0);
        assertTrue(db.getAllChildren().size() > 0);
        ListView grid = home.findViewById(R.id.grid);
        assertTrue(grid.getAdapter().getCount() > 1);
    }
}
