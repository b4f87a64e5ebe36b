/*
 * Lists home menu entries and uses each entry's menuId as its item id. Each row shows an icon,
 * title, notification caption and count, and the entry's colour string tints both a colour strip
 * and the count. updateData only swaps the list and does not redraw.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.HomeMenu;

import java.util.ArrayList;

/**
 * Home rows, one per module: its colour, icon and title, with the count and its caption.
 */
public class HomeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HomeMenu> menuList;

    public HomeAdapter(Context context, ArrayList<HomeMenu> menuList) {
        this.context = context;
        this.menuList = menuList;
    }

    public void updateData(ArrayList<HomeMenu> menuList) {
        this.menuList = menuList;
    }

    @Override
    public int getCount() {
        return menuList.size();
    }

    @Override
    public HomeMenu getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return menuList.get(position).getMenuId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.home_adapter_item, parent, false);
        }
        HomeMenu menu = menuList.get(position);
        ((ImageView) convertView.findViewById(R.id.homeMenuIcon)).setImageDrawable(menu.getIcon());
        ((TextView) convertView.findViewById(R.id.homeMenuTitle)).setText(menu.getTitle());
        ((TextView) convertView.findViewById(R.id.homeMenuNotification)).setText(menu.getNotification());
        TextView count = convertView.findViewById(R.id.homeMenuCount);
        count.setText(menu.getNotificationCount());
        // Gray is kept when the colour string cannot be parsed, e.g. "#12", so a bad value still
        // leaves the row drawn.
        int color = Color.GRAY;
        try {
            color = Color.parseColor(menu.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The strip and the count always share one colour.
        convertView.findViewById(R.id.homeMenuColor).setBackgroundColor(color);
        count.setTextColor(color);
        return convertView;
    }
}
