/*
 * Shows store category names in a spinner. The closed view and the drop-down use the platform's
 * two simple spinner layouts but share bind, which reuses a recycled row and sets text1 from the
 * category at that position. Item ids are category ids, not positions.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennonor.SchoolDiary.pojo.StoreCategory;

import java.util.List;

/**
 * Spinner rows of a vendor's store categories, one row per category name.
 */
public class StoreCategorySpinnerAdapter extends BaseAdapter {

    private Context context;
    private List<StoreCategory> categoryList;

    public StoreCategorySpinnerAdapter(Context context, List<StoreCategory> categoryList) {
        this.context = context;
        this.categoryList = categoryList;
    }

    public List<StoreCategory> getCategoryList() {
        return categoryList;
    }

    /**
     * Only swaps the reference: getCount sees the new size at once, but the spinner redraws only
     * after notifyDataSetChanged.
     */
    public void setCategoryList(List<StoreCategory> categoryList) {
        this.categoryList = categoryList;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public StoreCategory getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the category's own id, so the spinner's selected item id is the category id
        // rather than the position.
        return categoryList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Both platform layouts contain android.R.id.text1, so one lookup serves either. A recycled
     * view comes from the same kind of call, so its layout already matches.
     */
    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(categoryList.get(position).getName());
        return convertView;
    }
}
