/*
 * Shows a list of children in one of three modes picked by the "FROM" intent extra:
 * "EVENTS_AGENDA" lists birthdays from the local database for the period held in calendar,
 * "STORE_LINK" lists the children named in a StoreLink and rebuilds a back stack to a product
 * page, and any other value is a searchable picker that opens the exam report list or the fees
 * screen. In picker mode, when the database holds no children, AttendanceTask.GetChilds fetches
 * them and childsListener saves them and fills the list. The month buttons, setList and the date
 * dialog all reload the birthday list through the same database query. navMore is set only in
 * onCreateOptionsMenu and only for roles other than "user", and both refresh and the progress
 * display check it.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.v3.StoreProductDetailsActivity;
import com.rennonor.SchoolDiary.activity.v3.VendorListActivity;
import com.rennonor.SchoolDiary.adapter.ChildsAdapter;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.dbflow.DBQuerys;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.StoreLink;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Formats days as day and short month, e.g. "05 Mar", for the no-birthday message and the
	 * subtitle.
	 */
	final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
	/**
	 * Starts at the current time and is shifted a month at a time by onClick; the birthday query
	 * and the month label both read it.
	 */
	private Calendar calendar = Calendar.getInstance();
	private ListView listview;
	private Context context;
	private EditText searchBar;
	private TextView textView;
	private TextView tvMonth;
	/**
	 * Holds the "tag_ids" extra; the value "ExamReport" sends a picked child to the exam report
	 * list, and any other value, null included, sends it to the fees screen.
	 */
	private String isExamReport;
	private RelativeLayout rlMonthSelector;
	/**
	 * Stays null for the "user" role, so for that role the refresh action does nothing and
	 * visibleProgressBar skips it.
	 */
	private MenuItem navMore;
	private ArrayList<Child> children;
	private ChildsAdapter childAdapter;
	private CaldroidFragment dialogCaldroidFragment;
	private Calendar c1 = Calendar.getInstance();
	private Calendar c2 = Calendar.getInstance();

	/**
	 * Handles the server fetch of children by saving them to the database and showing them in the
	 * list; the progress indicator is hidden on both success and error.
	 */
	CustomListener.ResponseListener childsListener = new CustomListener.ResponseListener() {

		@Override
		public void onSuccess(String response, long userId) {

			JSONArray jsonArray = null;
			ArrayList<Child> arrayList = new ArrayList<Child>();

			try {
				// If parsing fails here, jsonArray stays null: the list and database are left as
				// they were, but the progress bar is still hidden below.
				JSONObject jObject = new JSONObject(response);
				jsonArray = jObject.getJSONArray("children");
				String reqTime = jObject.getString("requestDateTime");
				// Saves the server's request time per logged-in user as the point that later child
				// fetches can be newer than.
				UserPreferenceManager.Companion.forUser(loggedInUserId, context).setChildrenTimeNewerThan(reqTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Gson gson = new Gson();
			if (jsonArray != null && !TextUtils.isEmpty(jsonArray.toString())) {

				try {
					Type listType = new TypeToken<List<Child>>() {
					}.getType();

					// Gson maps the JSON array onto Child objects. Children and their route
					// details are then written to the database under the callback's userId, and
					// only after that is the adapter replaced.
					arrayList = gson.fromJson(jsonArray.toString(), listType);
					DBQuerys.addAllChildren(IOUtils.getChildDetails(arrayList), context, userId);
					DBQuerys.addAllRoute(IOUtils.getRouteDetails(arrayList), context, userId);
					children = arrayList;
					childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, false);
					listview.setAdapter(childAdapter);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			visibleProgressBar(false);

		}

		@Override
		public void onError(String responseError, long userId) {
			visibleProgressBar(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_grade_child_activity);
		context = this;
		// Uses the "tag_ids" extra only as the exam-report flag, not as a tag list.
		isExamReport = this.getIntent().getStringExtra("tag_ids");
		tvMonth = findViewById(R.id.tv_month);
		listview = findViewById(R.id.listChild);
		searchBar = findViewById(com.rennonor.npsdiary.R.id.searchBar);
		rlMonthSelector = findViewById(R.id.lyHeader);
		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every branch of onCreate assigns childAdapter before the user can type, so the
				// filter always has an adapter. A later fetch replaces the adapter, and filtering
				// then applies to the new one.
				childAdapter.getFilter().filter(s);
			}
		});
		String from = getIntent().getStringExtra("FROM");
		if (from != null && from.equals("EVENTS_AGENDA")) {

			rlMonthSelector.setVisibility(View.VISIBLE);

			searchBar.setVisibility(View.GONE);
			textView = findViewById(R.id.textNoBithday);
			tvMonth.setText(DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + " "+calendar.get(Calendar.YEAR));
			FontUtils.setFont(context, tvMonth, FontUtils.MYRIADPRO_SEMIBOLD, 0);
			Common.INSTANCE.showActionBar(this, getResources().getString(R.string.birthday), null);
			FontUtils.setFont(context, textView, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE_LARGE);
			// Birthday mode: the list, the month label and the empty message all come from
			// calendar, which starts at the current month.
			children = DBQuerys.getAllChildrenForBirthday(db, calendar, context, loggedInUserId);
			if (children.size() == 0) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(getResources().getString(R.string.no_birthday_on) + " " + formatter.format(calendar.getTime()));
			} else {
				textView.setVisibility(View.GONE);
			}
			// Sorts by date of birth before building the adapter, so the scroll index below
			// matches the shown order.
			children = IOUtils.getSortByDOB(children);
			childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, true);

			listview.setAdapter(childAdapter);

			// scroll to the first child whose birthday is today
			Date today = Calendar.getInstance().getTime();
			for (int i = 0; i < children.size(); i++) {
				Date childBirthday = new Date();
				// A date of birth containing "-" is parsed as date text, and any other value as a
				// long timestamp. A null date of birth keeps new Date(), which is the same day as
				// today, so that child counts as a match.
				if (children.get(i).getDateOfBirth() != null) {
					if (children.get(i).getDateOfBirth().contains("-")) {
						childBirthday = DateUtils.getDateFromString(children.get(i).getDateOfBirth());
					} else {
						childBirthday = DateUtils.getDateFromLong(Long.parseLong(children.get(i).getDateOfBirth()));
					}
				}
				if (DateUtils.isSameDay(today, childBirthday, true)) {
					listview.setSelection(i);
					listview.smoothScrollToPosition(i);
					break;
				}
			}
		}else if (from != null && from.equals("STORE_LINK")){
			StoreLink storeData = (StoreLink) getIntent().getSerializableExtra("storeLinkData");
			Logger.logger("Dev data : "+ storeData);
			children = new ArrayList<>();
			// Looks up each linked child id in the local database and skips ids that are not
			// stored, so the list can be shorter than the id list.
			for (int i=0; i<storeData.getChildrenIds().size(); i++) {
				Child child = db.getChildByID(storeData.getChildrenIds().get(i));
				if (child != null) {
					children.add(child);
				}
			}

			childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children,false);
			listview.setAdapter(childAdapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position refers to the adapter's filtered list, so it stays correct after a
					// search narrows the rows.
					Child child = childAdapter.getFilteredList().get(position);

					Intent intContent = new Intent(ChildActivity.this, ChildActivity.class);
					intContent.putExtra("storeLinkData", storeData);
					intContent.putExtra("FROM", "STORE_LINK");

					Intent vendorListIntent = new Intent(ChildActivity.this, VendorListActivity.class);
					vendorListIntent.putExtra("child_details", child);
					vendorListIntent.putExtra("FROM", "STORE_LINK");
					vendorListIntent.putExtra("vendorId", storeData.getProduct().getVendorId());

					Intent productDetailsIntent = new Intent(ChildActivity.this, StoreProductDetailsActivity.class);
					productDetailsIntent.putExtra("Child", child);
					productDetailsIntent.putExtra("storeProduct", storeData.getProduct());

					// Builds the back stack home → this list (rebuilt from the same storeData) →
					// vendor list → product details, so Back from the product page steps through
					// the vendor list and this list.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(ChildActivity.this);
					stackBuilder.addNextIntent(new Intent(ChildActivity.this, HomeActivity.class));
					stackBuilder.addNextIntent(intContent);
					stackBuilder.addNextIntent(vendorListIntent);
					stackBuilder.addNextIntent(productDetailsIntent);
					stackBuilder.startActivities();

				}
			});
		} else {
			searchBar.setVisibility(View.VISIBLE);
			Common.INSTANCE.showActionBar(this, getResources().getString(R.string.select_a_child), null);
			UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			// The "user" role (case-insensitive) sees only the current user's children; every
			// other role sees all stored children.
			if (preferenceManager.getUserRole().equalsIgnoreCase("user")) { // for multiple Parent
				children = db.getChildrenByParent(preferenceManager.getCurrentUser().getId());
			} else { // for Parent
				children = db.getAllChildren();
			}

			if (children.size() > 0) {
				// With exactly one child, checkAndNavigate finishes this screen and opens the next
				// one. The adapter lines below still run on the finishing activity.
				checkAndNavigate(children);// Direct forward to next activity

				childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children,false);
				listview.setAdapter(childAdapter);

			} else {// new call
				childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children,false);
				listview.setAdapter(childAdapter);
				// With no stored children they are fetched, saved and shown through childsListener.
				TaskExecutor.execute(new AttendanceTask.GetChilds(childsListener, "",
						loggedInUserId));
			}


			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					if (isExamReport != null && isExamReport.equals("ExamReport")) {
						intent.setClass(context, ExamReportListActivity.class);
						// Passes the child from the filtered list, not from children, because a
						// search may have filtered the rows.
						intent.putExtra("ExamReport", (Serializable) childAdapter.getFilteredList().get(position));
					} else {
						intent.setClass(context, FeesActivity.class);
						intent.putExtra("child_details", (Serializable) childAdapter.getFilteredList().get(position));
					}
					context.startActivity(intent);
				}
			});

		}

	}

	/**
	 * Shows or hides the toolbar progress indicator and hides navMore while loading. For the
	 * "user" role navMore stays hidden whatever show is.
	 */
	private void visibleProgressBar(boolean show) {
		setSupportProgressBarIndeterminateVisibility(show);
		if (navMore != null) {
			navMore.setVisible(!show);
		}
		UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		if (preferenceManager.getUserRole().equalsIgnoreCase("user")) {
			if (navMore != null) {
				navMore.setVisible(false);
			}
		}
	}

	// for single child
	private void checkAndNavigate(ArrayList<Child> children) {
		// Zero children or more than one leaves the user on the list. With one child the picker is
		// skipped, and the same exam-report/fees rule as the click handler chooses the target.
		if (children.size() == 1) {
			// finish current Activity
			this.finish();
			Intent intent = new Intent();
			if (isExamReport != null && isExamReport.equals("ExamReport")) {
				intent.setClass(context, ExamReportListActivity.class);
				intent.putExtra("ExamReport", children.get(0));
			} else {
				intent.setClass(context, FeesActivity.class);
				intent.putExtra("child_details", children.get(0));
			}
			context.startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				break;

			case R.id.action_update:

				showCalendar();

				break;

			case R.id.action_help:
				Common.INSTANCE.navigateToHelp(context, "https://www.youtube.com/watch?v=SAPTAHJ2AGk");
				break;

			case R.id.action_refresh:
				// Refresh only starts when the menu has set navMore, which means a role other than
				// "user" and a menu that has already been created.
				if (navMore != null) {
					visibleProgressBar(true);
					TaskExecutor.execute(new AttendanceTask.GetChilds(childsListener, "", loggedInUserId));
				}
				break;
		}
		return true;
	}

	private void showCalendar() {

		// Picks go to listener. The tag identifies the dialog in the fragment manager.
		dialogCaldroidFragment = new CaldroidFragment();
		dialogCaldroidFragment.setCaldroidListener(listener);
		final String dialogTag = "CALDROID_DIALOG_FRAGMENT";

		// Setup arguments
		Bundle bundle = new Bundle();

		bundle.putString("dialogTitle", getResources().getString(R.string.select_a_date));
		dialogCaldroidFragment.setArguments(bundle);
		dialogCaldroidFragment.show(getSupportFragmentManager(), dialogTag);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the same "FROM" test as onCreate, so birthday mode gets the loader menu with the
		// update item hidden, and the other modes get help and refresh.
		String from = getIntent().getStringExtra("FROM");
		if (from != null && from.equals("EVENTS_AGENDA")) {
			getMenuInflater().inflate(R.menu.menu_loader, menu);
			menu.findItem(R.id.action_update).setVisible(false);
		} else {
			getMenuInflater().inflate(R.menu.menu_help_refresh, menu);
			// Two app flavors hide the help item.
			if (Constants.APP_FLAVOR == Constants.AppFlavor.Daycarez || Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
				menu.findItem(R.id.action_help).setVisible(false);
			}
			UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			if (!preferenceManager.getUserRole().equalsIgnoreCase("user")) {
				navMore = menu.findItem(R.id.navMore);
			}
			menu.findItem(R.id.action_refresh).setVisible(false);
		}

		return true;
	}




	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnPrevious:
				// Calendar.add carries across years, e.g. January 2024 minus one month gives
				// December 2023. setList then relabels and reloads the list.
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

	private void setList() {
		tvMonth.setText(DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + " "+calendar.get(Calendar.YEAR));

		// The label changes at once. The database reload is posted to run after the current event,
		// and it uses textView, which only birthday mode assigns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				children = DBQuerys.getAllChildrenForBirthday(db, calendar, context, loggedInUserId);
				if (children.size() == 0) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(getResources().getString(R.string.no_birthday_on) + " " + formatter.format(calendar.getTime()));
				} else {
					textView.setVisibility(View.GONE);
				}
				children = IOUtils.getSortByDOB(children);
				childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, true);
				listview.setAdapter(childAdapter);
				childAdapter.notifyDataSetChanged();
			}
		});
	}

	final CaldroidListener listener = new CaldroidListener() {




		@Override
		public void onSelectDate(Date date, View view) {

				// Shows the picked day as the subtitle, closes the dialog and reloads the list
				// through the same query as setList, which takes calendar. The empty message names
				// the picked day.
				Calendar pickeredDate = Calendar.getInstance();
				pickeredDate.setTime(date);

		setSubTitle(formatter.format(date));
				dialogCaldroidFragment.dismiss();
				children = DBQuerys.getAllChildrenForBirthday(db, calendar, context, loggedInUserId);
				if (children.size() == 0) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(getResources().getString(R.string.no_birthday_on) + " " + formatter.format(pickeredDate.getTime()));
				} else {
					textView.setVisibility(View.GONE);
				}
				children = IOUtils.getSortByDOB(children);
				childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, true);
				listview.setAdapter(childAdapter);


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
}
