package com.rennonor.SchoolDiary.activity.v2;

/**
 * The events home that a day's list opened from a notification goes back to: the month agenda.
 */
public class EventsActivity extends EventsAgendaActivity {
}
