/*
 * Holds one day's plan and a holiday flag, and show draws whichever applies into the inflated list
 * or the holiday text. loadDay and loadHoliday may be called before the view exists: they store
 * their input, show returns early, and onCreateView draws it later. Each row is one period, with
 * its name and times on the first line and its subjects on the second.
 */
package com.rennonor.SchoolDiary.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.TimeTable;

import java.util.ArrayList;

/**
 * One day of the timetable: its periods, or a holiday notice once loadHoliday is called.
 */
public class TimeTableFragment extends Fragment {

    private Context context;
    private ArrayList<TimeTable.DayPlan> dayPlan;
    /**
     * Only ever set to true here. Once it is set, a later loadDay fills the list, but the list
     * stays hidden.
     */
    private boolean holiday;
    private ListView list;
    private TextView holidayText;

    public TimeTableFragment() {
    }

    public TimeTableFragment(Context context, ArrayList<TimeTable.DayPlan> dayPlan) {
        this.context = context;
        this.dayPlan = dayPlan;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_table, container, false);
        list = view.findViewById(R.id.timeTableList);
        holidayText = view.findViewById(R.id.timeTableHoliday);
        show();
        return view;
    }

    public void loadDay(ArrayList<TimeTable.DayPlan> dayPlan) {
        this.dayPlan = dayPlan;
        show();
    }

    public void loadHoliday() {
        holiday = true;
        show();
    }

    private void show() {
        if (list == null) {
            return;
        }
        holidayText.setVisibility(holiday ? View.VISIBLE : View.GONE);
        list.setVisibility(holiday ? View.GONE : View.VISIBLE);
        // A null plan shows an empty list.
        final ArrayList<TimeTable.DayPlan> plans = dayPlan != null ? dayPlan : new ArrayList<TimeTable.DayPlan>();
        // super.getView inflates the two-line row and fills text1 from toString; both lines are
        // then set below.
        list.setAdapter(new ArrayAdapter<TimeTable.DayPlan>(list.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, plans) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TimeTable.DayPlan plan = plans.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(plan.getName() + "   " + plan.getStartTime() + " - " + plan.getEndTime());
                StringBuilder subjects = new StringBuilder();
                if (plan.getTeacherSubjects() != null) {
                    for (TimeTable.DayPlan.TeachersSubjects subject : plan.getTeacherSubjects()) {
                        // A comma goes before every name but the first, giving "Maths, Art".
                        subjects.append(subjects.length() > 0 ? ", " : "").append(subject.getSubjectName());
                    }
                }
                ((TextView) row.findViewById(android.R.id.text2)).setText(subjects.toString());
                return row;
            }
        });
    }
}
