/*
 * Shows the logged-in user's events for one calendar month as a sorted list, with controls for
 * creating, opening and deleting events that depend on the user's role. Events are fetched by
 * EventsTask.GetEvents, and eventsListener stores the response in UserPreferenceManager after
 * merging it through IOUtils.getCustomEventDetails. LoadData then flattens the four event groups
 * into agendaList on a background thread (setCustomResourceForDates), and setList, on the main
 * thread, keeps only the rows for the month held in calendar, sorts them and binds a new
 * EventsAgendaAdapter. The list field is what the click handlers index by position, so it must
 * always be the list the current adapter holds. Resuming, a refresh broadcast, a successful
 * delete, an OK result for request code 100 and the previous/next buttons all re-run the load or
 * the month filter.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rey.material.widget.FloatingActionButton;
import com.rey.material.widget.ProgressView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.activity.DateForEventActivity;
import com.rennonor.SchoolDiary.activity.SelectGradeORContactActivity;
import com.rennonor.SchoolDiary.adapter.EventsAgendaAdapter;
import com.rennonor.SchoolDiary.async.EventsTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.AgendaModel;
import com.rennonor.SchoolDiary.pojo.EventDetails;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class EventsAgendaActivity extends BaseFragmentActivity implements View.OnClickListener {
	protected int currentYear, currentMonth;
	final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
	private FloatingActionButton create_event;
	private ListView listView;
	private Context context;
	private TextView tvMonth;
	/**
	 * The month-filtered, sorted rows bound to the adapter; setList replaces it together with the
	 * adapter, and the item click handlers read it by position.
	 */
	private ArrayList<AgendaModel> list;
	/**
	 * The month on display; onClick moves it a month at a time and setList filters agendaList by
	 * its year and month name, so the chosen month survives reloads.
	 */
	private Calendar calendar = Calendar.getInstance();
	private EventsAgendaAdapter adapter;
	/**
	 * Raw date strings of every event, rebuilt from scratch by each background load.
	 */
	private ArrayList<String> eventsDates;
	/**
	 * Every event of all four kinds, unfiltered, in the order the groups are read;
	 * setCustomResourceForDates swaps in a complete new list at the end of each run.
	 */
	private ArrayList<AgendaModel> agendaList;
	private EventDetails eventDetail;
	private CaldroidFragment dialogCaldroidFragment;
	private ProgressView progressView;
	private MenuItem navMore;
	/**
	 * Id of the event whose delete request is in flight, set before the request so
	 * deleteEventListener knows which local copy to drop.
	 */
	private long eventId;

	CustomListener.ResponseListener deleteEventListener = new CustomListener.ResponseListener() {

		@Override
		public void onSuccess(String result, long intText) {
			// Delete the list item.
			progressView.stop();
			progressView.setVisibility(View.GONE);

			// The local copy is dropped only for a positive id; either way the list is rebuilt
			// from the stored details by LoadData.
			if (eventId > 0) {
				IOUtils.deleteEvent(context, eventId, loggedInUserId);
			}
			TaskExecutor.execute(new LoadData());

		}

		@Override
		public void onError(String error, long longValue) {
			progressView.stop();
			progressView.setVisibility(View.GONE);
			// A null error only hides the spinner, with no message.
			if (error != null)
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Tapping a date on the calendar dialog starts event creation for that date; past dates are
	 * ignored, and so are taps by the "user" role.
	 */
	final CaldroidListener listener = new CaldroidListener() {
		@Override
		public void onSelectDate(Date date, View view) {
			Calendar calendar = Calendar.getInstance();
			// Later than now, or on the same day. A tap on today's cell is usually earlier than
			// the current moment, so compareTo is negative, but the same-day test still lets it
			// through.
			if (date.compareTo(calendar.getTime()) > 0 || DateUtils.isSameDay(date, calendar.getTime(), false)) {
				UserPreferenceManager userPref = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
				String userRole = userPref.getUserRole();
				if (!userRole.equalsIgnoreCase("user")) {
					dialogCaldroidFragment.dismiss();
					Intent intent = new Intent(EventsAgendaActivity.this, SelectGradeORContactActivity.class);
					intent.putExtra("DATE", date.getTime());
					// The date goes as epoch milliseconds under "DATE"; request code 100 makes
					// onActivityResult reload on RESULT_OK.
					startActivityForResult(intent, 100);
				}
			}
		}

		@Override
		public void onChangeMonth(int month, int year) {
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}

	};

	/**
	 * Any "com.rennonor.refreshevent" broadcast received while registered (from onResume to
	 * onStop) reloads the list from the stored details.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			TaskExecutor.execute(new LoadData());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.animSlideRight);
		setContentView(R.layout.events_agenda_activity);
		showActionBar();
		eventsDates = new ArrayList<>();
		context = this;
		tvMonth = findViewById(R.id.tv_month);
		listView = findViewById(R.id.listEvent);
		create_event = findViewById(R.id.create_event);
		progressView = findViewById(com.rennonor.npsdiary.R.id.progressView);
		// The spinner runs until eventsListener reports success or error and hides it.
		progressView.start();
		progressView.setVisibility(View.VISIBLE);
		UserPreferenceManager userPref = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		String userRole = userPref.getUserRole();
		// The role checks ignore case: "subAdmin" and "user" lose the create button, and every
		// other role keeps it.
		if (userRole.equalsIgnoreCase("subAdmin") || userRole.equalsIgnoreCase("user"))
			create_event.setVisibility(View.GONE);
		else
			create_event.setVisibility(View.VISIBLE);
		tvMonth.setText(DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR));
		FontUtils.setFont(context, tvMonth, FontUtils.MYRIADPRO_SEMIBOLD, 0);
		// The server fetch happens only with a connection; offline, the list still comes from the
		// stored details through onResume's LoadData.
		if (IOUtils.isConnectingToInternet(context))
			TaskExecutor.execute(new EventsTask.GetEvents(eventsListener, "", loggedInUserId));
		else
			Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
		UserPreferenceManager userPreferences = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		userPreferences.getEventDetails();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes any notification posted under this fixed id when the screen opens.
		notificationManager.cancel(43536);

		create_event.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 100 is shared with the calendar path, so an OK result from either
				// reloads the list.
				Intent i = new Intent(EventsAgendaActivity.this, DateForEventActivity.class);
				startActivityForResult(i, 100);
			}
		});
		// The "user" role gets no click or long-press handlers, so the list is read-only for it.
		if (!userRole.equalsIgnoreCase("user")) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View itemView, int position, long rowId) {
					// Teachers cannot get the delete menu on a SchoolEvent row; for other event
					// kinds the menu opens for any role that reaches here.
					if (list.get(position).getEventType().equalsIgnoreCase("SchoolEvent")) {
						if (!userRole.equalsIgnoreCase("teacher"))
							createMyOptionsMenu(list.get(position));
					} else
						createMyOptionsMenu(list.get(position));
					// Returning true consumes the long-press, so the item click handler does not
					// fire as well.
					return true;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
					// Grade and parent events pass their recipients, serialized with Gson, to
					// EventDetailActivity under "OBJECT" with a title; SchoolEvent rows do nothing
					// on click.
					if (list.get(position).getEventType().equalsIgnoreCase("GradeEvent")) {
						EventDetails.GradeEvent grDetail = new EventDetails.GradeEvent();
						grDetail.setGrades(list.get(position).getGrades());
						Intent i = new Intent(EventsAgendaActivity.this, EventDetailActivity.class);
						i.putExtra("OBJECT", new Gson().toJson(grDetail));
						i.putExtra("TITLE", "Grades");
						startActivity(i);
					} else if (list.get(position).getEventType().equalsIgnoreCase("ParentEvent")) {
						EventDetails.ParentEvent grDetail = new EventDetails.ParentEvent();
						grDetail.setParents(list.get(position).getParents());
						Intent i = new Intent(EventsAgendaActivity.this, EventDetailActivity.class);
						i.putExtra("OBJECT", new Gson().toJson(grDetail));
						i.putExtra("TITLE", "Parents");
						startActivity(i);
					} else if (list.get(position).getEventType().equalsIgnoreCase("staff_event")) {
						UserPreferenceManager userPreferences = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
						// Unlike the other role checks, this comparison is case-sensitive, so only
						// the exact "branchAdmin" role opens staff recipients.
						if (userPreferences.getUserRole().equals("branchAdmin")) {
							EventDetails.StaffEvent staffDetail = new EventDetails.StaffEvent();
							staffDetail.setParents(list.get(position).getParents());
							Intent i = new Intent(EventsAgendaActivity.this, EventDetailActivity.class);
							i.putExtra("OBJECT", new Gson().toJson(staffDetail));
							i.putExtra("TITLE", context.getResources().getString(R.string.staffs));
							startActivity(i);
						}
					}

				}
			});
		}
	}

	private void showActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.events));
	}

	/**
	 * Fetches again from the server when the user comes back to this screen after it was stopped;
	 * onCreate covers the first start.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (IOUtils.isConnectingToInternet(context))
			TaskExecutor.execute(new EventsTask.GetEvents(eventsListener, "", loggedInUserId));
		else
			Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a dialog with the single option "Delete"; choosing it starts the spinner, records the
	 * event id and sends the delete request, whose result goes to deleteEventListener.
	 */
	private void createMyOptionsMenu(final AgendaModel childItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_an_option));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
		arrayAdapter.add("Delete");
		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item_id) {
				String item = arrayAdapter.getItem(item_id);
				if (item.equalsIgnoreCase("Delete")) {
					progressView.start();
					progressView.setVisibility(View.VISIBLE);
					eventId = childItem.getEventId();
					// This task is started with its own execute() rather than through
					// TaskExecutor.
					new EventsTask.DeleteEvent(deleteEventListener, childItem.getEventId(), loggedInUserId).execute();
				}
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.events_agenda, menu);
		navMore = menu.findItem(R.id.navMore);
		MenuItem help = menu.findItem(R.id.action_help);
		MenuItem action_birthday = menu.findItem(R.id.action_birthday);
		// Help is hidden when this module check passes or the app flavor is Daycarez or
		// Euro_Daycarez; the "user" role also loses the more and birthday items.
		boolean hasModuleHelp = Common.INSTANCE.checkModule(context, "EURO73", loggedInUserId);
		if (hasModuleHelp || Constants.APP_FLAVOR == Constants.AppFlavor.Daycarez || Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
			help.setVisible(false);
		}
		UserPreferenceManager userPref = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		if (userPref.getUserRole().equalsIgnoreCase("user")) {
			navMore.setVisible(false);
			action_birthday.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_help:
				// Opens a fixed help video link.
				Common.INSTANCE.navigateToHelp(context, "https://www.youtube.com/watch?v=eyFc9QS3ZXk");
				break;
			case android.R.id.home:
				finish();
				break;
			case R.id.action_birthday:
				Intent intent = new Intent(this, ChildActivity.class);
				// The "FROM" extra tells ChildActivity that it was opened from this agenda.
				intent.putExtra("FROM", "EVENTS_AGENDA");
				startActivity(intent);
				break;
			default:
				break;
		}
		// Returns true for every item, including the ones it ignores.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.rennonor.refreshevent");
		// Registered on each resume and unregistered in onStop, so broadcasts only reload while
		// the screen is in front.
		registerReceiver(receiver, intentFilter);
		TaskExecutor.execute(new LoadData());
		// The flag is set elsewhere by EventsListActivity; clearing it before the extra load means
		// a deletion made there triggers only one such reload.
		if (EventsListActivity.isEventDeleted) {
			EventsListActivity.isEventDeleted = false;
			TaskExecutor.execute(new LoadData());
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so that failure is caught and only printed.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on LoadData's background thread. It reads the stored event details and turns each
	 * school, grade, parent and staff event into an AgendaModel with its date split into day,
	 * month name and year strings.
	 */
	private void setCustomResourceForDates() {
		Calendar cal = Calendar.getInstance();
		AgendaModel model;
		eventsDates = new ArrayList<>();
		agendaList = new ArrayList<>();
		UserPreferenceManager userPreferences = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		eventDetail = userPreferences.getEventDetails();
		// With no stored details the field already holds the empty list assigned above, so setList
		// shows an empty month.
		if (eventDetail == null)
			return;
		// Filled off the main thread, so the rows go into a list of this run's own; the field
		// gets it only once full, as setList's Runnable may walk the field meanwhile.
		ArrayList<AgendaModel> agendaList = new ArrayList<>();

		if (eventDetail.getSchoolEvents() != null) {
			for (EventDetails.SchoolEvent schoolEvent : eventDetail.getSchoolEvents()) {
				eventsDates.add(schoolEvent.getDateTime());
				// cal is reused for every event; only its day, month and year are read. For
				// example, an event on the 5th of month index 2 stores "5", getMonthForInt(2) and
				// the year as text, which is what setList compares against.
				cal.setTime(DateUtils.getDateFromString(schoolEvent.getDateTime()));
				model = new AgendaModel();
				model.setAllDateFiles(cal.get(Calendar.DAY_OF_MONTH) + "", DateUtils.getMonthForInt(cal.get(Calendar.MONTH)), cal.get(Calendar.YEAR) + "");
				model.setEventDescription(schoolEvent.getDescription());
				// These type tags are the strings the long-press and click handlers compare
				// against.
				model.setEventType("SchoolEvent");
				model.setEventId(schoolEvent.getEventId());
				model.setEventStatus(schoolEvent.getEventStatus());
				model.setHoliday(schoolEvent.isHoliday());
				model.setDateTime(schoolEvent.getDateTime());
				model.setAttachment(schoolEvent.getAttachment());
				agendaList.add(model);
			}
		}
		if (eventDetail.getGradeEvents() != null) {
			for (EventDetails.GradeEvent gradeEvent : eventDetail.getGradeEvents()) {
				eventsDates.add(gradeEvent.getDateTime());
				cal.setTime(DateUtils.getDateFromString(gradeEvent.getDateTime()));
				model = new AgendaModel();
				model.setAllDateFiles(cal.get(Calendar.DAY_OF_MONTH) + "", DateUtils.getMonthForInt(cal.get(Calendar.MONTH)), cal.get(Calendar.YEAR) + "");
				model.setEventDescription(gradeEvent.getDescription());
				model.setEventType("GradeEvent");
				model.setGrades(gradeEvent.getGrades());
				model.setEventStatus(gradeEvent.getEventStatus());
				model.setEventId(gradeEvent.getEventId());
				model.setHoliday(gradeEvent.isHoliday());
				model.setDateTime(gradeEvent.getDateTime());
				model.setAttachment(gradeEvent.getAttachment());
				agendaList.add(model);
			}
		}
		if (eventDetail.getParentEvents() != null) {
			for (EventDetails.ParentEvent parentEvent : eventDetail.getParentEvents()) {
				eventsDates.add(parentEvent.getDateTime());
				cal.setTime(DateUtils.getDateFromString(parentEvent.getDateTime()));
				model = new AgendaModel();
				model.setAllDateFiles(cal.get(Calendar.DAY_OF_MONTH) + "", DateUtils.getMonthForInt(cal.get(Calendar.MONTH)), cal.get(Calendar.YEAR) + "");
				model.setEventDescription(parentEvent.getDescription());
				model.setEventType("ParentEvent");
				model.setParents(parentEvent.getParents());
				model.setEventId(parentEvent.getEventId());
				model.setEventStatus(parentEvent.getEventStatus());
				model.setHoliday(parentEvent.isHoliday());
				model.setDateTime(parentEvent.getDateTime());
				model.setAttachment(parentEvent.getAttachment());
				agendaList.add(model);
			}
		}
		if (eventDetail.getStaffEvents() != null) {
			for (EventDetails.StaffEvent staffEvent : eventDetail.getStaffEvents()) {
				eventsDates.add(staffEvent.getDateTime());
				cal.setTime(DateUtils.getDateFromString(staffEvent.getDateTime()));
				model = new AgendaModel();
				model.setAllDateFiles(cal.get(Calendar.DAY_OF_MONTH) + "", DateUtils.getMonthForInt(cal.get(Calendar.MONTH)), cal.get(Calendar.YEAR) + "");
				model.setEventDescription(staffEvent.getDescription());
				model.setEventType("staff_event");
				// Staff events keep their recipients in the parents field, which the staff_event
				// click handler reads back.
				model.setParents(staffEvent.getParents());
				model.setEventId(staffEvent.getEventId());
				model.setEventStatus(staffEvent.getEventStatus());
				model.setHoliday(staffEvent.isHoliday());
				model.setDateTime(staffEvent.getDateTime());
				model.setAttachment(staffEvent.getAttachment());
				agendaList.add(model);
			}
		}
		this.agendaList = agendaList;
	}

	/**
	 * Refreshes the header, then posts the rebuild to the handler of the calling thread, which is
	 * the main thread when called from onPostExecute or onClick.
	 */
	private void setList() {
		tvMonth.setText(DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR));
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				listView.setAdapter(null);
				list = new ArrayList<>();
				// Keeps only rows whose year and month name match calendar; the comparisons are on
				// strings, so they depend on setCustomResourceForDates building them the same way.
				if (agendaList != null && agendaList.size() > 0) {
					for (AgendaModel agenda : agendaList) {
						if (agenda.getYear().equalsIgnoreCase(calendar.get(Calendar.YEAR) + "")
								&& agenda.getMonth().equalsIgnoreCase(DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + "")) {
							list.add(agenda);
						}
					}
				}
				// Uses AgendaModel's own ordering.
				Collections.sort(list);
				Logger.logger("Event List creation adaptor start" + new Gson().toJson(list));
				adapter = new EventsAgendaAdapter(context, R.layout.agenda_list_item, list, loggedInUserId);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Scroll to the first event on today's day of month
				int currentDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				for (int i = 0; i < list.size(); i++) {
					if (currentDate == Integer.parseInt(list.get(i).getDate())) {
						listView.setSelection(i);
						listView.smoothScrollToPosition(i);
						break;
					}
				}
			}
		});
	}

	/**
	 * Handles the server fetch of all events for this user.
	 */
	CustomListener.ResponseListener eventsListener = new CustomListener.ResponseListener() {

		@Override
		public void onSuccess(final String content, long longValue) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// Order matters: the raw response is stored first because the merge with the
					// database reads it back through getEventDetails, and the merged result then
					// overwrites it.
					UserPreferenceManager userPref = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
					userPref.setEventDetails(content);
					userPref.setEventDetails(IOUtils.getCustomEventDetails(db, userPref.getEventDetails()));
					TaskExecutor.execute(new LoadData());
					progressView.stop();
					progressView.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onError(String error, long longValue) {
			// On failure, any previously stored details are still shown; with none stored the list
			// stays as it was.
			progressView.stop();
			progressView.setVisibility(View.GONE);
			UserPreferenceManager userPref = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			if (userPref.getEventDetails() != null)
				TaskExecutor.execute(new LoadData());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 100 comes from both the create button and the calendar date tap; cancelled results
		// leave the list alone.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				TaskExecutor.execute(new LoadData());
			}
		}
	}

	/**
	 * Background load followed by a main-thread rebind; each trigger creates a new instance,
	 * because an AsyncTask runs only once, and the returned string is ignored.
	 */
	class LoadData extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			setCustomResourceForDates();
			return "";
		}

		@Override
		protected void onPostExecute(Object result) {
			setList();
		}
	}

	/**
	 * Previous and next move calendar by one month and only re-filter the loaded agendaList, with
	 * no fetch. Calendar.add rolls the year, so going back from January shows December of the
	 * previous year.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPrevious:
				calendar.add(Calendar.MONTH, -1);
				setList();
				break;
			case R.id.btnNext:
				calendar.add(Calendar.MONTH, 1);
				setList();
				break;
			default:
				break;
		}

	}

}
