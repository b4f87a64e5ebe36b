/*
 * Shows children with a name, a detail line and a profile picture, and narrows them by a name
 * search. Two lists are kept. children is the full set that the filter always searches, and
 * filteredList is what getCount, getItem and getView read. publishResults replaces filteredList
 * and redraws, so a row position is valid only against getFilteredList() as it stood when the row
 * was tapped.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Children with their grade, or with their birthday when isBirthday is set. The filter matches the
 * name; click positions index getFilteredList().
 */
public class ChildsAdapter extends ArrayAdapter<Child> {

    private final int layoutResourceId;
    private final ArrayList<Child> children;
    /**
     * Starts as the same list object as children, so until the first filter both show identical
     * contents.
     */
    private ArrayList<Child> filteredList;
    private final boolean isBirthday;

    public ChildsAdapter(Context context, int layoutResourceId, ArrayList<Child> children, boolean isBirthday) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.children = children;
        this.filteredList = children;
        this.isBirthday = isBirthday;
    }

    @Override
    public int getCount() {
        // Counts filteredList rather than ArrayAdapter's own storage, which the constructor leaves
        // empty.
        return filteredList.size();
    }

    @Override
    public Child getItem(int position) {
        return filteredList.get(position);
    }

    public ArrayList<Child> getFilteredList() {
        return filteredList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        Child child = filteredList.get(position);
        ((TextView) convertView.findViewById(R.id.textItem)).setText(name(child));
        String details = "";
        if (isBirthday) {
            if (child.getDateOfBirth() != null) {
                // A value containing "-" is parsed as a date string; any other value is parsed as
                // a long and passed to getDateFromLong.
                Date birthday = child.getDateOfBirth().contains("-") ? DateUtils.getDateFromString(child.getDateOfBirth())
                        : DateUtils.getDateFromLong(Long.parseLong(child.getDateOfBirth()));
                // Shows only the day and short month name in the default locale, e.g. the 5th of
                // March in English becomes "05 Mar".
                details = new SimpleDateFormat("dd MMM").format(birthday);
            }
        } else if (child.getGrade() != null) {
            // Grade name plus optional section: name "5" and section "B" give "5-B", and a null
            // section gives "5".
            details = child.getGrade().getName() + (child.getGrade().getSectionName() != null ? "-" + child.getGrade().getSectionName() : "");
        }
        ((TextView) convertView.findViewById(R.id.textGradeDetails)).setText(details);
        ImageView image = convertView.findViewById(R.id.imgProfile);
        // A null or empty URL falls back to the bundled picture. Setting it explicitly also
        // replaces a photo left in a recycled row.
        if (child.getImageUrl() != null && !child.getImageUrl().isEmpty()) {
            Picasso.get().load(child.getImageUrl()).into(image);
        } else {
            image.setImageResource(R.drawable.no_profile_pic);
        }
        return convertView;
    }

    private static String name(Child child) {
        // The last name is added with a space only when present. The filter searches this same
        // text, so "Ann Lee" matches the query "lee".
        return child.getFirstName() + (child.getLastName() != null ? " " + child.getLastName() : "");
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Child> result = new ArrayList<>();
                // A null constraint becomes "", which every name contains, so clearing the search
                // restores all children.
                String query = constraint == null ? "" : constraint.toString().toLowerCase();
                // Always searches the full list, so a shorter query widens the result again.
                for (Child child : children) {
                    if (name(child).toLowerCase().contains(query)) {
                        result.add(child);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the visible list with the new result object; children itself is never
                // modified.
                filteredList = (ArrayList<Child>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
