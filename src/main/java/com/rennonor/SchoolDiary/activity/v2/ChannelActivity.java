/*
 * Builds the tabbed screen for one channel that arrives as a JSON extra, and keeps the
 * fetch-and-redraw cycle in one place. Each tab is a ChannelFragment that reads only the local
 * database. refresh asks the server for notices newer than the newest stored one, using the
 * fragment's companion functions, and then makes every tab reload. The same refresh runs on
 * creation, on a pull in any tab, and after the new-notice screen reports success, so the
 * fragments list must hold every tab before refresh first runs.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateNoticeActivity;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.fragments.ChannelFragment;
import com.rennonor.SchoolDiary.pojo.Channel;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A notice-board channel: its notices, alerts and (for grades) homework in tabs, newest first.
 * Opening and pulling down fetch what is new; a channel the user can write to offers a new notice
 * of the current tab's kind.
 */
public class ChannelActivity extends BaseFragmentActivity {
    private static final int REQUEST_CREATE = 100;
    private static final int REQUEST_REPLY = 200;

    private Channel channel;
    private ViewPager viewPager;
    private final ArrayList<ChannelFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        channel = new Gson().fromJson(getIntent().getStringExtra("CHANNEL"), Channel.class);
        // A missing academic year extra reads as 0, which the tabs treat as no year filter.
        long academicYear = getIntent().getLongExtra("academic_year", 0);

        Toolbar toolbar = findViewById(R.id.channelToolbar);
        toolbar.setTitle(channel.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The match ignores case, so "grade" and "GRADE" also get the homework tab. type runs from
        // 1 to tabs and picks titles[type - 1], so a two-tab channel shows only news and alert.
        int tabs = "Grade".equalsIgnoreCase(channel.getType()) ? 3 : 2;
        String[] titles = {getString(R.string.news), getString(R.string.alert), getString(R.string.homework)};
        for (int type = 1; type <= tabs; type++) {
            // After a rotation the pager shows the tabs that the system recreated, so those are
            // the ones refreshed.
            ChannelFragment fragment = (ChannelFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.channelViewPager + ":" + (type - 1));
            if (fragment != null) {
                // Only the listener is set again, because it cannot live in the fragment's
                // arguments; the restored fragment keeps its own type, channel and year.
                fragment.setOnRefreshListener(onRefreshListener);
            } else {
                fragment = new ChannelFragment(this, type, channel, onRefreshListener, academicYear, loggedInUserId, false);
            }
            fragments.add(fragment);
            adapter.addFragment(fragment, titles[type - 1]);
        }
        viewPager = findViewById(R.id.channelViewPager);
        // A limit of 2 keeps every page's view alive when there are at most three tabs, so refresh
        // can redraw each one; loadListData does nothing for a tab whose view is gone.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.channelTabs)).setupWithViewPager(viewPager);

        FloatingActionButton create = findViewById(R.id.channelCreate);
        create.setVisibility(channel.isCanWrite() ? View.VISIBLE : View.GONE);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelActivity.this, CreateNoticeActivity.class);
                // The extra is forwarded as the original JSON string, not serialised again from
                // the parsed Channel.
                intent.putExtra("CHANNEL", getIntent().getStringExtra("CHANNEL"));
                // The zero-based tab position is sent, which is one less than the fragment's type:
                // 0 news, 1 alert, 2 homework.
                intent.putExtra("TAB", viewPager.getCurrentItem());
                startActivityForResult(intent, REQUEST_CREATE);
            }
        });
        refresh();
    }

    /**
     * Fetches the notices newer than the newest one stored, then redraws every tab.
     */
    private void refresh() {
        // With nothing stored for the channel this is 0, so the first fetch asks for notices newer
        // than 0, at most PAGE of them.
        long newest = ChannelFragment.Companion.newestMessageId(channel.getChannelId(), loggedInUserId);
        ChannelFragment.Companion.fetchAndStore(this, "https://portal.example/api/channelMessages/" + channel.getChannelId()
                + "/newerThan/" + newest + "?limit=" + ChannelFragment.PAGE, loggedInUserId, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer count) {
                for (ChannelFragment fragment : fragments) {
                    fragment.loadListData();
                }
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the tabs as they are.
        if ((requestCode == REQUEST_CREATE || requestCode == REQUEST_REPLY) && resultCode == RESULT_OK) {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item counts as handled, not only Up.
        return true;
    }
}
