/*
 * Feeds an expandable list with events grouped under string headers, where each header keys a list
 * of mixed event objects (Birthday, Festival, GradeEvent, SchoolEvent, ParentEvent) that each row
 * tells apart with instanceof checks. A tap on a grade event, or on a parent event when the role
 * is not "user", opens EventDetailActivity with the item sent as JSON. A long press for such roles
 * opens a one-item dialog whose Delete choice starts a background DeleteEvent task. The eventId
 * field carries the chosen id from that dialog to the shared deleteEventListener, which removes
 * the local copy through IOUtils and reports to the DeleteEventListener given at construction.
 */
package com.rennonor.SchoolDiary.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.EventDetailActivity;
import com.rennonor.SchoolDiary.async.EventsTask.DeleteEvent;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.EventDetails.Birthday;
import com.rennonor.SchoolDiary.pojo.EventDetails.Festival;
import com.rennonor.SchoolDiary.pojo.EventDetails.GradeEvent;
import com.rennonor.SchoolDiary.pojo.EventDetails.ParentEvent;
import com.rennonor.SchoolDiary.pojo.EventDetails.SchoolEvent;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EventsAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Group order; every entry here must also be a key in _listDataChild, because getChild and
     * getChildrenCount call methods on the looked-up list without a null check.
     */
    private ArrayList<String> _listDataHeader;
    private HashMap<String, ArrayList<Object>> _listDataChild;
    /**
     * Read once in the constructor; any value other than "user" (compared ignoring case) enables
     * detail arrows for parent events, parent detail taps and the delete menu.
     */
    private String ROLE;
    private CustomListener.DeleteEventListener deListener;
    /**
     * Set when Delete is chosen and read later in deleteEventListener.onSuccess; it stays 0 until
     * the first delete, and onSuccess does nothing while it is not positive.
     */
    protected long eventId;
    private long loggedInUserId;
    public EventsAdapter(Context context, ArrayList<String> listDataHeader,
                         HashMap<String, ArrayList<Object>> listChildData, CustomListener.DeleteEventListener deListener,final long loggedInUserId) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.deListener = deListener;
        this.loggedInUserId=loggedInUserId;
        // Preferences are kept per user, so the role comes from the store of the given
        // loggedInUserId.
        UserPreferenceManager preferenceManager=UserPreferenceManager.Companion.forUser(loggedInUserId,context);
        ROLE=preferenceManager.getUserRole();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Header position selects the map key, then the child position indexes that key's list;
        // e.g. group 1 with headers ["Today","Tomorrow"] reads the "Tomorrow" list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Object childItem = getChild(groupPosition, childPosition);
        // A recycled row is reused as is, so the text and drawable set below must be reapplied on
        // every bind.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.events_list_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.birthdayDetails);
        FontUtils.setFont(this._context, txtListChild,
                FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        if (childItem instanceof Birthday) {
            Birthday sp = (Birthday) childItem;
            txtListChild.setText(sp.getFirstName() + " " + sp.getLastName()
                    + " (" + sp.getGrade().getName() + " "
                    + sp.getGrade().getSectionName() + ")");
            // Clears any arrow left from an earlier GradeEvent that this recycled row once showed.
            txtListChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        } else if (childItem instanceof Festival) {
            Festival festival = (Festival) childItem;
            txtListChild.setText(festival.getDescription());
            txtListChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        } else if (childItem instanceof GradeEvent) {
            GradeEvent gEvent = (GradeEvent) childItem;
            txtListChild.setText(gEvent.getDescription());
            // The right-hand arrow marks rows whose tap opens the detail screen.
            txtListChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        }else if (childItem instanceof SchoolEvent) {
            SchoolEvent sEvent = (SchoolEvent) childItem;
            txtListChild.setText(sEvent.getDescription());
            txtListChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (childItem instanceof ParentEvent) {
            ParentEvent parentEvent = (ParentEvent) childItem;
            txtListChild.setText(parentEvent.getDescription());
            if(!ROLE.equalsIgnoreCase("user")){
                txtListChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
            }

        }
        // Listeners are replaced on every bind and capture the current childItem, so a recycled
        // row acts on its new item, not the one it showed before.
        txtListChild.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                // Only grade, school and parent events get the menu; birthdays and festivals
                // ignore long presses.
                if(!ROLE.equalsIgnoreCase("user")) {
                    if (childItem instanceof GradeEvent) {
                        createMyOptionsMenu(childItem);
                    } else if (childItem instanceof SchoolEvent) {
                        createMyOptionsMenu(childItem);
                    } else if (childItem instanceof ParentEvent) {
                        createMyOptionsMenu(childItem);
                    }
                }
                // The long press is consumed only when the menu opens; otherwise the view's click
                // handling may still run when the press ends.
                return !ROLE.equalsIgnoreCase("user") && (childItem instanceof GradeEvent
                        || childItem instanceof SchoolEvent || childItem instanceof ParentEvent);
            }


        });

        txtListChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only grade events and, for non-"user" roles, parent events respond to a tap;
                // other types do nothing.
                if (childItem instanceof GradeEvent) {
                    final GradeEvent gEvent = (GradeEvent) childItem;
                    Intent intent = new Intent(_context,
                            EventDetailActivity.class);
                    // Gson turns the whole event into a JSON string under "OBJECT", and "TITLE"
                    // gives the detail screen its heading ("Grades" here, "Parents" below).
                    intent.putExtra("OBJECT", new Gson().toJson(gEvent));
                    intent.putExtra("TITLE", "Grades");
                    _context.startActivity(intent);
                }else if(childItem instanceof ParentEvent){
                    if(!ROLE.equalsIgnoreCase("user")){
                        final ParentEvent gEvent = (ParentEvent) childItem;
                        Intent intent = new Intent(_context,
                                EventDetailActivity.class);
                        intent.putExtra("OBJECT", new Gson().toJson(gEvent));
                        intent.putExtra("TITLE", "Parents");
                        _context.startActivity(intent);
                    }
                }
            }

        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Sizes the group from the same header-keyed list that getChild indexes, so the two must
        // stay in step.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater
                    .inflate(R.layout.list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // A null family with BOLD keeps the default typeface in bold.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions and change when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds a single-choice dialog whose only entry is the localized delete label.
     */
    private void createMyOptionsMenu(final Object childItem) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(_context);
        builderSingle.setTitle(_context.getResources().getString(R.string.select_an_option));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(_context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(_context.getResources().getString(R.string.delete));

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                // The match compares the entry text to "Delete" ignoring case, so the branch runs
                // only when R.string.delete resolves to that word.
                if(strName.equalsIgnoreCase("Delete")){
                    if (childItem instanceof Festival) {
                        Festival festival = (Festival) childItem;
                        // Stored before the task starts so that onSuccess can use the same id once
                        // the background call returns.
                        eventId=festival.getEventId();
                        new DeleteEvent(deleteEventListener,festival.getEventId(),loggedInUserId).execute();
                    }else if (childItem instanceof GradeEvent) {
                        GradeEvent gradeEvent = (GradeEvent) childItem;
                        eventId=gradeEvent.getEventId();
                        new DeleteEvent(deleteEventListener,gradeEvent.getEventId(),loggedInUserId).execute();

                    }else if (childItem instanceof SchoolEvent) {
                        SchoolEvent schoolEvent = (SchoolEvent) childItem;
                        eventId=schoolEvent.getEventId();
                        new DeleteEvent(deleteEventListener,schoolEvent.getEventId(),loggedInUserId).execute();

                    }
                    else if (childItem instanceof ParentEvent) {
                        ParentEvent parentEvent = (ParentEvent) childItem;
                        eventId=parentEvent.getEventId();
                        new DeleteEvent(deleteEventListener,parentEvent.getEventId(),loggedInUserId).execute();

                    }
                    // Called after execute() has queued the task, whichever event type was
                    // deleted.
                    deListener.onStart();
                }

            }
        });
        builderSingle.show();
    }

    /**
     * One listener instance serves every DeleteEvent this adapter starts, which is why the id
     * travels through the eventId field.
     */
    CustomListener.ResponseListener deleteEventListener=new CustomListener.ResponseListener() {

        @Override
        public void onError(String error, long ID) {
            // Any error from the background call is passed on without its message or id.
            deListener.onError();
        }

        @Override
        public void onSuccess(String response, long ID) {
            // Guards the case where no delete has set eventId yet.
            if(eventId>0){
                // Removes the event from local storage using both the stored eventId and the ID
                // the task reports back, then tells the screen the delete succeeded.
                IOUtils.deleteEvent(_context,eventId,ID);
                deListener.onSuccess();
            }
        }
    };
}
