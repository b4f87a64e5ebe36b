/*
 * Shows each fee's type and its amount, formatted by IOUtils.getFormatedAmount for the logged-in
 * user. Items are read from ArrayAdapter's own list.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.Fee;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.util.List;

/**
 * Rows of the fees details dialog: one fee type and its amount per row.
 */
public class FeeSubDetailsAdapter extends ArrayAdapter<Fee> {

    public FeeSubDetailsAdapter(Context context, List<Fee> feeSubDetails) {
        // The same layout id is given to ArrayAdapter and inflated in getView, so both always use
        // the same row.
        super(context, R.layout.fee_sub_details_adapter, feeSubDetails);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fee_sub_details_adapter, parent, false);
        }
        // getItem reads the list passed to the constructor, which ArrayAdapter holds.
        Fee fee = getItem(position);
        ((TextView) convertView.findViewById(R.id.feeType)).setText(fee.getType());
        ((TextView) convertView.findViewById(R.id.feeAmount)).setText(IOUtils.getFormatedAmount(getContext(), fee.getAmount(), AppRennonor.getLoggedInUserId()));
        return convertView;
    }
}
