/*
 * Shows the message wall as pager tabs of WallFragment lists and keeps the local db in step with
 * the server. onCreate reads the user's role and the intent extras, then builds either one
 * combined tab or inbox and sent tabs. The combined tab is used for parents, and for replies to
 * one channel message when isHomeWork is set. onStart runs a full first load when no newer-than
 * mark is stored, and otherwise fetches only newer items. The listeners store the returned marks,
 * write items to db and call refreshWall, and receivers registered in onResume call refreshWall on
 * broadcasts.
 */
package com.rennonor.SchoolDiary.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rey.material.widget.FloatingActionButton;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.SelectChildActivity;
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.fragments.PendingApprovalThreadFragment;
import com.rennonor.SchoolDiary.fragments.WallFragment;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.UserResponse;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * inti must run before setupViewPager. It sets isParent, isHomeWork and channelMessageId and finds
 * the pager, and both setupViewPager and refreshWall depend on those values.
 */
public class WallListActivity extends BaseFragmentActivity implements View.OnClickListener {

	private Toolbar toolbar;
	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private Context context;
	private TabLayout tabLayout;

	private FloatingActionButton create_message;
	/**
	 * Roles the current user is set to ignore, taken from the stored user response. It may be
	 * null, and checkIgnoreRoleList treats null like an empty list.
	 */
	List<String> ignoreRoleList;

	/**
	 * Set from the isHomeWork intent extra. When true, the screen shows replies to one channel
	 * message, and this flag switches the title, tabs, menu and which tasks load.
	 */
	private boolean isHomeWork = false;
	private boolean isParent;
	private TextView tvNoData;
	/**
	 * Makes the pending-approval menu action append its tab at most once per activity instance.
	 */
	private boolean isAlreadyAddPendingApproval = false;
	/**
	 * Read from the intent only in replies mode. In every other case it stays 0, and the staff
	 * fragments are built with 0.
	 */
	private long channelMessageId = 0;
	/**
	 * Parents and replies mode set only bothFragment; staff set only inboxFragment and
	 * outboxFragment. refreshWall chooses by the same isParent and isHomeWork test, so it only
	 * uses references that were set.
	 */
	private WallFragment inboxFragment, outboxFragment, bothFragment;
	private PendingApprovalThreadFragment pendingApprovalThreadFragment;
	private ArrayList<Child> children;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = WallListActivity.this;
		setContentView(R.layout.walllist_tab_activity);
		// An intent carrying MESSAGE_ID comes from a notification, so all of this app's
		// notifications are cleared, not only the one that was tapped.
		if (getIntent().hasExtra("MESSAGE_ID")) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
		}
		inti();
		setupViewPager(viewPager);

	}

	/** Sets up the toolbar, tabs and the create-message button. */
	public void inti() {
		UserResponse loggedUserResponse = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getCurrentUser();
		// The role "user" marks a parent account. The match ignores case.
		isParent = loggedUserResponse.getRole().equalsIgnoreCase("user");
		ignoreRoleList = loggedUserResponse.getIgnoreRoles();
		toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar);
		tvNoData = findViewById(com.rennonor.npsdiary.R.id.tvNoData);
		isHomeWork = getIntent().getBooleanExtra("isHomeWork", false);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
		viewPager = findViewById(com.rennonor.npsdiary.R.id.viewPager);
		tabLayout = findViewById(com.rennonor.npsdiary.R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		/** hide the create button when all messaging roles are ignored */
		create_message = findViewById(R.id.create_message);
		// The button hides only when all four roles are ignored; if any one of them is not
		// ignored, it stays visible. Replies mode hides it again below, whatever the ignore list
		// holds.
		if (checkIgnoreRoleList("branchAdmin") && checkIgnoreRoleList("subAdmin") && checkIgnoreRoleList("coordinator") && checkIgnoreRoleList("teacher")) {
			create_message.setVisibility(View.GONE);
		}
		create_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createNewMessage();
			}
		});

		// change action bar title
		if (isHomeWork) {
			// Defaults to 0 when the extra is missing.
			channelMessageId = getIntent().getLongExtra("channelMessageId", 0);
			setTitle(context.getResources().getString(R.string.replies));
			create_message.setVisibility(View.GONE);
		} else {
			setTitle(context.getResources().getString(R.string.messages));
		}
	}

	/** Adds the wall tabs to the pager. */
	private void setupViewPager(ViewPager viewPager) {
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		// Parents and replies mode get a single combined list (type 2) with the tab strip hidden.
		// Staff get separate inbox (type 0) and sent (type 1) tabs.
		// After a rotation the pager shows the tabs that the system recreated, so those are the
		// ones refreshed.
		if (isParent || isHomeWork) {
			// Reuses a fragment the fragment manager still holds under the tag for position 0 of
			// this pager. A new combined list, type 2 carrying the channel message id, is built
			// only when none is found.
			bothFragment = (WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
			if (bothFragment == null) {
				bothFragment = new WallFragment(context, 2, isHomeWork, channelMessageId);
			}
			adapter.addFragment(bothFragment, getResources().getString(R.string.all_messages));
			tabLayout.setVisibility(View.GONE);
		} else {
			inboxFragment = (WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
			if (inboxFragment == null) {
				inboxFragment = new WallFragment(context, 0, isHomeWork, 0);
			}
			// The sent tab sits at position 1, so its tag ends in ":1".
			outboxFragment = (WallFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
			if (outboxFragment == null) {
				outboxFragment = new WallFragment(context, 1, isHomeWork, 0);
			}
			adapter.addFragment(inboxFragment, getResources().getString(R.string.inbox));
			adapter.addFragment(outboxFragment, getResources().getString(R.string.sent));
			UserPreferenceManager mgr = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			// The pending-approval tab is added only when the module check passes and the role is
			// branchAdmin, coordinator or teacher. These role names are compared case-sensitively,
			// unlike in onCreateOptionsMenu.
			if (Common.INSTANCE.checkModule(context, "G7W64J", loggedInUserId) && (mgr.getUserRole().equals("branchAdmin") || mgr.getUserRole().equals("coordinator") || mgr.getUserRole().equals("teacher"))) {
				// Always a fresh instance; unlike the inbox and sent tabs, it is not looked up by
				// tag.
				pendingApprovalThreadFragment = new PendingApprovalThreadFragment();
				adapter.addFragment(pendingApprovalThreadFragment, getResources().getString(R.string.pending_for_approval));
			}
		}

		// The adapter is attached only after every tab is added, so the pager reads the final tab
		// count.
		viewPager.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wall, menu);
		// Replies mode hides all six wall actions, search included.
		if (isHomeWork) {
			menu.findItem(R.id.action_help).setVisible(false);
			menu.findItem(R.id.navMore).setVisible(false);
			menu.findItem(R.id.action_pending_approval).setVisible(false);
			menu.findItem(R.id.action_approve).setVisible(false);
			menu.findItem(R.id.action_reject).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);
		} else {
			/** Hide help menu in daycarez and Euro-Daycarez **/
			if (Common.INSTANCE.checkModule(context, "EURO73", loggedInUserId) || Constants.APP_FLAVOR == Constants.AppFlavor.Daycarez || Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
				// Help is also hidden whenever the module check passes, whatever the flavor.
				menu.findItem(R.id.action_help).setVisible(false);
			}
			// Pending approval is hidden in every branch below. Later branches only hide more
			// items, apart from navMore.
			menu.findItem(R.id.action_pending_approval).setVisible(false);
			UserPreferenceManager mgr = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			// With the module on, branchAdmin and coordinator get navMore shown, teacher loses
			// approve only, and subAdmin and user lose all approval actions. Any other role keeps
			// the menu resource's defaults.
			if (Common.INSTANCE.checkModule(context, "G7W64J", loggedInUserId)) {
				if ((mgr.getUserRole().equalsIgnoreCase("branchAdmin") || mgr.getUserRole().equalsIgnoreCase("coordinator"))) {
					menu.findItem(R.id.navMore).setVisible(true);
				} else if (mgr.getUserRole().equalsIgnoreCase("teacher")) {
					menu.findItem(R.id.action_approve).setVisible(false);
				} else if (mgr.getUserRole().equalsIgnoreCase("subAdmin") || mgr.getUserRole().equalsIgnoreCase("user")) {
					menu.findItem(R.id.action_pending_approval).setVisible(false);
					menu.findItem(R.id.action_approve).setVisible(false);
					menu.findItem(R.id.action_reject).setVisible(false);
				}
			} else {
				// Without the module, every approval action is hidden for every role.
				menu.findItem(R.id.action_pending_approval).setVisible(false);
				menu.findItem(R.id.action_approve).setVisible(false);
				menu.findItem(R.id.action_reject).setVisible(false);
			}
		}

		return true;
	}

	/**
	 * Returns true when fragmentName matches any ignored role, ignoring case, and false for a null
	 * or empty list. Example: the list ["Teacher"] with "teacher" gives true.
	 */
	public boolean checkIgnoreRoleList(String fragmentName) {
		if (ignoreRoleList != null && ignoreRoleList.size() > 0) {
			if (ignoreRoleList.size() > 0) {
				for (int i = 0; i < ignoreRoleList.size(); i++) {
					if (fragmentName.equalsIgnoreCase(ignoreRoleList.get(i))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not handled here.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_search:
				startActivity(new Intent(context, SearchMessageActivity.class));
				break;
			case R.id.action_approve:
				startActivity(new Intent(context, MessageApproveActivity.class));
				break;
			case R.id.action_reject:
				startActivity(new Intent(context, MessageRejectActivity.class));
				break;
			case R.id.action_help:
				Common.INSTANCE.navigateToHelp(context, "https://www.youtube.com/watch?v=1yhxK0qndHw");
				break;
			case R.id.action_pending_approval:
				// Appends the pending tab once and re-sets the adapter so the pager picks up the
				// new count. It then jumps to index 2, the slot after inbox and sent.
				if (!isAlreadyAddPendingApproval) {
					adapter.addFragment(pendingApprovalThreadFragment, getResources().getString(R.string.pending_for_approval));
					viewPager.setAdapter(adapter);
					isAlreadyAddPendingApproval = true;
					viewPager.setCurrentItem(2);
				}
				break;
		}
		return true;
	}

	/**
	 * Listens for the push action that carries this user's id. refreshWall(1, 0) reloads the
	 * inbox, or the combined list, with isNotifyAdapter set to 1.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshWall(1, 0);
		}
	};

	/**
	 * The newer-than listeners below send this action when stored items changed for a thread other
	 * than the one WallCommentListActivity has open.
	 */
	private final BroadcastReceiver receiverBackground = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshWall(1, 0);
		}
	};

	/**
	 * Reloads the sent list (type 1) with isNotifyAdapter 0. In parent and replies mode the type
	 * is ignored and the combined list reloads.
	 */
	private final BroadcastReceiver refreshList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshWall(0, 1);
		}
	};

	/**
	 * Parents with exactly one child go straight to a contact list with that child attached, using
	 * the academic list when the module check passes. Parents with zero or several children go to
	 * SelectChildActivity. Every other role opens the plain contact list with no child.
	 */
	public void createNewMessage() {
		UserPreferenceManager manager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		if (manager.getUserRole().equalsIgnoreCase("user")) {
			children = db.getChildrenByParent(manager.getCurrentUser().getId());
			if (children.size() == 1) {
				Intent i;
				if (Common.INSTANCE.checkModule(context, "G7W64J", loggedInUserId)) {
					i = new Intent(context, TagsContactsAcademicListActivity.class);
				} else {
					i = new Intent(context, TagsContactsListActivity.class);
				}
				i.putExtra("child_details", children.get(0));
				// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target from
				// the back stack instead of stacking a second one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else {
				startActivity(new Intent(context, SelectChildActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		} else {
			startActivity(new Intent(context, TagsContactsListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		UserPreferenceManager manager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
		// Runs on every start, so coming back to the screen syncs again. A stored mark of 0 means
		// no first load has finished yet, so a full load runs with page size 200 for branchAdmin
		// and 100 otherwise. Otherwise only items newer than the mark are fetched.
		if (isHomeWork) {
			long initNewerThan = manager.getRepliesNewerThan(channelMessageId);
			if (initNewerThan == 0) {
				if (manager.getUserRole().equalsIgnoreCase("branchAdmin")) {
					loadMyWall(200);
				} else {
					loadMyWall(100);
				}
			} else {
				// Reply marks are stored per channel message, so this mark comes from
				// getRepliesNewerThan(channelMessageId) and not from the wall-wide mark.
				new WallTask.MyWallRepliesTask(new WeakReference<Context>(WallListActivity.this), repliesLoadNewerThanListener, false, WallTask.WallLoadingType.NEWER_THAN, 10, loggedInUserId, channelMessageId).execute(initNewerThan);
				// Both lists reload from db at once without waiting for the fetch. Changes the
				// fetch finds arrive later through the listener's broadcasts.
				refreshWall(0, 0);
				refreshWall(0, 1);
			}
		} else {
			long initNewerThan = manager.getNewerThan();
			if (initNewerThan == 0) {
				if (manager.getUserRole().equalsIgnoreCase("branchAdmin")) {
					loadMyWall(200);
				} else {
					loadMyWall(100);
				}
			} else {
				new WallTask.MyWallTask(context, myWallLoadNewerthanListener, false, WallTask.WallLoadingType.NEWER_THAN, 0, loggedInUserId).execute(initNewerThan);
				refreshWall(0, 0);
				refreshWall(0, 1);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		// The action string includes the user id, so this receiver only gets push broadcasts for
		// the logged-in account.
		filter.addAction("com.rennonor.pushnotification_" + loggedInUserId);
		registerReceiver(receiver, filter);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.rennonor.backgroundToForgroundInWall");
		registerReceiver(receiverBackground, filter2);

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("com.rennonor.refreshlist");
		registerReceiver(refreshList, filter3);

	}

	/**
	 * Starts a first-time load from mark 0. Any exception while creating or starting the task is
	 * printed and dropped, and no error is shown.
	 */
	private void loadMyWall(int pageSize) {
		try {
			if (isHomeWork) {
				// Replies always use page size 10, whatever pageSize is, and run on the default
				// executor.
				new WallTask.MyWallRepliesTask(new WeakReference<Context>(WallListActivity.this), myRepliesListener, true, WallTask.WallLoadingType.FIRST_TIME, 10, loggedInUserId, channelMessageId).execute(00l);
			} else {
				WallTask.MyWallTask wallTask = new WallTask.MyWallTask(context, myWallListener, true, WallTask.WallLoadingType.FIRST_TIME, pageSize, loggedInUserId);
				// From API 11 on, plain execute runs AsyncTasks one after another. The thread pool
				// lets this load run alongside other tasks.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					wallTask.execute(00l);
				} else {
					wallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{00l});
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back finishes the screen; add opens the contact list without the flags
			// createNewMessage uses.
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnAdd:
				startActivity(new Intent(context, TagsContactsListActivity.class));
				break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// All three calls share one try, so an exception from one of them skips the calls after
		// it.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			if (receiverBackground != null) {
				unregisterReceiver(receiverBackground);
			}
			if (refreshList != null) {
				unregisterReceiver(refreshList);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the full first load. Each mark is stored when none is saved (0) or when the new
	 * value is larger, so marks only move forward. Example: stored newerThan 500 and returned 450
	 * keeps 500, while returned 620 stores 620.
	 */
	private CustomListener.MyWallListener myWallListener = new CustomListener.MyWallListener() {

		@Override
		public void onSuccess(ArrayList<Wall> wallItems, long olderThan, long newerThan) {
			UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			if (preferenceManager.getNewerThan() == 0) {
				preferenceManager.setNewerThan(newerThan);
			} else {
				if (newerThan > preferenceManager.getNewerThan()) {
					preferenceManager.setNewerThan(newerThan);
				}
			}

			if (preferenceManager.getOlderThan() == 0) {
				preferenceManager.setOlderThan(olderThan);
			} else {
				if (olderThan > preferenceManager.getOlderThan()) {
					preferenceManager.setOlderThan(olderThan);
				}
			}

			// Items are written to db before the lists reload, because the fragments read from db.
			db.addWallItems(wallItems, true);
			refreshWall(0, 0);
			refreshWall(0, 1);
		}

		@Override
		public void onError(String errorCause) {
			// Shows the generic error text when no cause is given.
			if (errorCause != null) {
				Toast.makeText(context, errorCause, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Same flow as myWallListener for one channel message's replies, but only the per-message
	 * newer-than mark is kept. The older-than value is dropped.
	 */
	private CustomListener.MyWallListener myRepliesListener = new CustomListener.MyWallListener() {

		@Override
		public void onSuccess(ArrayList<Wall> wallItems, long olderThan, long newerThan) {
			UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			// tvNoData shows only for a non-null empty list; a null list hides it like a non-empty
			// one.
			if (wallItems != null && wallItems.size() <= 0) {
				tvNoData.setVisibility(View.VISIBLE);
			} else {
				tvNoData.setVisibility(View.GONE);
			}
			if (preferenceManager.getRepliesNewerThan(channelMessageId) == 0) {
				preferenceManager.setRepliesNewerThan(channelMessageId, newerThan);
			} else {
				if (newerThan > preferenceManager.getRepliesNewerThan(channelMessageId)) {
					preferenceManager.setRepliesNewerThan(channelMessageId, newerThan);
				}
			}

			db.addWallItems(wallItems, true);
			refreshWall(0, 0);
			refreshWall(0, 1);
		}

		@Override
		public void onError(String errorCause) {
			if (errorCause != null) {
				Toast.makeText(context, errorCause, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * isNotifyAdapter is passed straight to loadListData. For staff, type 0 selects inbox, 1
	 * selects sent, and any other value does nothing. For parents and replies mode the type is
	 * ignored, so the common pair of calls with 0 then 1 reloads the combined list twice.
	 */
	protected void refreshWall(int isNotifyAdapter, int type) {
		if (isParent || isHomeWork) {
			bothFragment.loadListData(isNotifyAdapter);
		} else {
			switch (type) {
				case 0:
					inboxFragment.loadListData(isNotifyAdapter);
					break;
				case 1:
					outboxFragment.loadListData(isNotifyAdapter);
					break;
			}

		}
	}

	/**
	 * Handles the incremental fetch. It moves both marks forward, deletes items flagged as
	 * deleted, and merges the rest through addChatFromNewerThanAndPush. Errors are ignored, so a
	 * failed fetch changes nothing.
	 */
	private CustomListener.MyWallListener myWallLoadNewerthanListener = new CustomListener.MyWallListener() {

		@Override
		public void onSuccess(ArrayList<Wall> wallItems, long olderThan, long newerThan) {
			boolean flag = false;
			UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
			if (preferenceManager.getOlderThan() == 0) {
				preferenceManager.setOlderThan(olderThan);
			} else {
				if (olderThan > preferenceManager.getOlderThan()) {
					preferenceManager.setOlderThan(olderThan);
				}
			}

			if (preferenceManager.getNewerThan() == 0) {
				preferenceManager.setNewerThan(newerThan);
			} else {
				if (newerThan > preferenceManager.getNewerThan()) {
					preferenceManager.setNewerThan(newerThan);
				}
			}

			for (Wall wall : wallItems) {
				if (wall.isDeleted()) {
					db.deleteWallItem(wall);
				} else {
					boolean isUpdate = db.addChatFromNewerThanAndPush(wall);
					// currentThreadId is compared as text, so the numeric thread id is turned into
					// a string first. A change in the thread that screen shows is sent to it
					// directly and does not set flag.
					if (isUpdate && WallCommentListActivity.currentThreadId.equalsIgnoreCase("" + wall.getThreadId())) {
						Intent ii = new Intent();
						ii.setAction("com.rennonor.backgroundToForground");
						context.sendBroadcast(ii);
					} else if (isUpdate) {
						flag = true;
					}
				}
			}

			// One wall broadcast for the whole batch, received by receiverBackground, instead of
			// one per changed item.
			if (flag) {
				Intent ii = new Intent();
				ii.setAction("com.rennonor.backgroundToForgroundInWall");
				context.sendBroadcast(ii);
			}

		}

		@Override
		public void onError(String errorCause) {

		}
	};

	/**
	 * Same item loop as myWallLoadNewerthanListener, but only the per-message replies newer-than
	 * mark is updated.
	 */
	private CustomListener.MyWallListener repliesLoadNewerThanListener = new CustomListener.MyWallListener() {

		@Override
		public void onSuccess(ArrayList<Wall> wallItems, long olderThan, long newerThan) {
			boolean flag = false;
			UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);

			if (preferenceManager.getRepliesNewerThan(channelMessageId) == 0) {
				preferenceManager.setRepliesNewerThan(channelMessageId, newerThan);
			} else {
				if (newerThan > preferenceManager.getRepliesNewerThan(channelMessageId)) {
					preferenceManager.setRepliesNewerThan(channelMessageId, newerThan);
				}
			}

			for (Wall wall : wallItems) {
				if (wall.isDeleted()) {
					db.deleteWallItem(wall);
				} else {
					boolean isUpdate = db.addChatFromNewerThanAndPush(wall);
					if (isUpdate && WallCommentListActivity.currentThreadId.equalsIgnoreCase("" + wall.getThreadId())) {
						Intent ii = new Intent();
						ii.setAction("com.rennonor.backgroundToForground");
						context.sendBroadcast(ii);
					} else if (isUpdate) {
						flag = true;
					}
				}
			}

			if (flag) {
				Intent ii = new Intent();
				ii.setAction("com.rennonor.backgroundToForgroundInWall");
				context.sendBroadcast(ii);
			}

		}

		@Override
		public void onError(String errorCause) {

		}
	};

	/**
	 * Callback with a single argument-free method.
	 */
	public interface WallRefreshListener {
		public void onSuccess();
	}

}
