/*
 * Shows the stored wall threads of one tab in a ListView through an inner BaseAdapter. The values
 * from the arguments decide which threads loadListData copies from the database into the walls
 * list. The adapter reads that same list for its rows, and the click handler uses it for the
 * thread it opens. The list is reloaded when the view is made and again on every resume, so
 * threads changed on the thread screen show on return.
 */
package com.rennonor.SchoolDiary.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;

/**
 * One tab of the message wall, read from the local database: type 0 the threads received (inbox),
 * 1 the threads started by the user (sent), 2 all of them. A tap opens the thread.
 */
public class WallFragment extends Fragment {
    /**
     * The host activity, taken in onCreate and used to build views and intents.
     */
    private Context context;
    private int type;
    private boolean isHomeWork;
    private long channelMessageId;
    private ListView listView;
    private final ArrayList<Wall> walls = new ArrayList<>();
    /**
     * One adapter serves the fragment's whole life and reads walls directly, so clearing and
     * refilling the list followed by notifyDataSetChanged redraws it.
     */
    private final WallAdapter adapter = new WallAdapter();

    public WallFragment() {
    }

    public WallFragment(Context context, int type, boolean isHomeWork, long channelMessageId) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        arguments.putBoolean("isHomeWork", isHomeWork);
        arguments.putLong("channelMessageId", channelMessageId);
        setArguments(arguments);
    }

    /**
     * The values are kept in the arguments, so a tab that the system recreates after a rotation or
     * process death shows the same threads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.type = getArguments().getInt("type");
        this.isHomeWork = getArguments().getBoolean("isHomeWork");
        this.channelMessageId = getArguments().getLong("channelMessageId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, WallCommentListActivity.class);
                // The position indexes walls because the adapter serves the same list in the same
                // order.
                intent.putExtra("wall_details", walls.get(position));
                startActivity(intent);
            }
        });
        loadListData(1);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs after onCreateView's load the first time the tab is shown, so the list is read
        // twice then.
        loadListData(1);
    }

    /**
     * Reloads the tab from the database. Until the view exists there is nothing to show, and
     * onCreateView loads it then.
     */
    public void loadListData(int isNotifyAdapter) {
        if (listView == null) {
            return;
        }
        walls.clear();
        for (Wall wall : AppRennonor.getSqliteHelper(AppRennonor.getLoggedInUserId()).mOpenHelper.getAllWallItems()) {
            // Type 2 keeps all threads, type 1 keeps owned threads, and any other type keeps
            // threads not owned. For example, with type 0 an owned thread gives (false) == true,
            // so it is skipped.
            if (type == 2 || (type == 1) == wall.isOwned()) {
                walls.add(wall);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class WallAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return walls.size();
        }

        @Override
        public Wall getItem(int position) {
            return walls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The thread id serves as the row id.
            return walls.get(position).getThreadId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pending_approval_list_item, parent, false);
                // The approve and reject buttons are hidden once, when a row is inflated; recycled
                // rows keep them hidden.
                convertView.findViewById(R.id.btnApprove).setVisibility(View.GONE);
                convertView.findViewById(R.id.btnReject).setVisibility(View.GONE);
            }
            Wall wall = walls.get(position);
            TextView name = convertView.findViewById(R.id.txtContactName);
            TextView message = convertView.findViewById(R.id.txtvWeetMessage);
            // A sent thread is named after its recipient or group, a received one after its sender.
            String title;
            if (!wall.isOwned()) {
                // A null last name adds nothing instead of the text "null"; the trailing space is
                // trimmed below.
                title = wall.getCreatedBy().getFirstName() + " " + (wall.getCreatedBy().getLastName() != null ? wall.getCreatedBy().getLastName() : "");
            } else if (wall.getBroadcastId() != 0 || wall.getRecipients() == null || wall.getRecipients().isEmpty()) {
                title = wall.getTagName();
            } else {
                MyContact recipient = wall.getRecipients().get(0);
                title = recipient.getFirstName() + " " + (recipient.getLastName() != null ? recipient.getLastName() : "");
            }
            name.setText(title != null ? title.trim() : "");
            String messageType = wall.getMessageType() != null ? wall.getMessageType() : "";
            // The checks run in order on the MIME-like type, so "audio/mp4" shows Voice and
            // "application/pdf" shows Attachment; a missing type shows the text.
            if (messageType.contains("audio")) {
                message.setText("Voice");
            } else if (messageType.contains("image")) {
                message.setText("Image");
            } else if (messageType.contains("video")) {
                message.setText("Video");
            } else if (messageType.startsWith("application")) {
                message.setText("Attachment");
            } else {
                message.setText(wall.getText());
            }
            // Unread threads stand out in bold.
            name.setTypeface(null, wall.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            message.setTypeface(null, wall.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) convertView.findViewById(R.id.txtRecipient)).setText("pendingApproval".equals(wall.getStatus())
                    ? context.getString(R.string.pending_for_approval) : "");
            ((TextView) convertView.findViewById(R.id.txtvWeetTime)).setText(DateUtils.getWallDisplayTime(context, wall.getTimestamp()));
            ((ImageView) convertView.findViewById(R.id.imgProfile1)).setImageBitmap(BitmapUtils.getRoundedCornerBitmap(
                    BitmapUtils.drawTextToBitmap(context, IOUtils.getShortName(name.getText().toString()), position), 200));
            return convertView;
        }
    }
}
