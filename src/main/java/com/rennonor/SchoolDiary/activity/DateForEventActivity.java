/*
 * Both days start as the moment the screen was created. Each button opens a date picker for its
 * own Calendar. After every pick the end is pulled up to the start if it falls earlier, so the two
 * stay in order. Next checks the order again, then sends both days as epoch milliseconds in DATE
 * and END_DATE.
 */
package com.rennonor.SchoolDiary.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * First step of a new event: its start and end days, today or later. Next hands both to
 * SelectGradeORContactActivity, which answers the caller in this screen's place.
 */
public class DateForEventActivity extends BaseActivity {

    /**
     * Both keep the time of day from screen creation, because the picker changes only the year,
     * month and day.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private Button startButton, endButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_for_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_a_date);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        startButton = findViewById(R.id.btnStartDate);
        endButton = findViewById(R.id.btnEndDate);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(start);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(end);
            }
        });
        showDates();
    }

    private void pick(final Calendar day) {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                day.set(year, month, dayOfMonth);
                if (end.before(start)) {
                    // Example: the end is the 8th and a start of the 10th is picked, so the end
                    // becomes the 10th at exactly the start's moment.
                    end.setTime(start.getTime());
                }
                showDates();
            }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The minimum is now minus one second, so today can still be picked and earlier days
        // cannot.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    private void showDates() {
        // The pattern gives a two-digit day, a short month name and a four-digit year in the
        // device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        startButton.setText(getString(R.string.date_for_event_start, format.format(start.getTime())));
        endButton.setText(getString(R.string.date_for_event_end, format.format(end.getTime())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_next_button) {
            // before() is strict, so a start and end on the same moment pass this check.
            if (end.before(start)) {
                Toast.makeText(this, R.string.date_for_event_end_before_start, Toast.LENGTH_SHORT).show();
                return true;
            }
            Intent intent = new Intent(this, SelectGradeORContactActivity.class);
            intent.putExtra("DATE", start.getTimeInMillis());
            intent.putExtra("END_DATE", end.getTimeInMillis());
            // This flag, together with the finish() below, moves this screen's pending result to
            // the next screen. A caller waiting for a result therefore hears from
            // SelectGradeORContactActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
        // Returns true for every item, which marks any menu selection as handled here.
        return true;
    }
}
