/*
 * Fetches the pending threads on every resume and replaces the list's adapter with one built from
 * the answer. The response is a JSON object whose wallResponses array is parsed into Wall items;
 * an error shows a short toast instead.
 */
package com.rennonor.SchoolDiary.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.adapter.PendingApprovalThreadAdapter;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Wall;

import java.util.ArrayList;

/**
 * Wall tab of the threads waiting for approval, fetched from the server each time it is shown.
 */
public class PendingApprovalThreadFragment extends Fragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        new WallTask.NewerThanPendingApprovalTask(new CustomListener.NewerThanPendingApprovalListener() {
            @Override
            public void onSuccess(String response) {
                // The answer can arrive after the fragment has left its activity; it is then
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                ArrayList<Wall> walls = new ArrayList<>();
                JsonObject json = new Gson().fromJson(response, JsonObject.class);
                // With no wallResponses field the empty list still replaces the adapter, so old
                // rows are cleared.
                if (json != null && json.has("wallResponses")) {
                    walls = new Gson().fromJson(json.get("wallResponses"), new TypeToken<ArrayList<Wall>>() {
                    }.getType());
                }
                listView.setAdapter(new PendingApprovalThreadAdapter(walls, getActivity(), AppRennonor.getLoggedInUserId()));
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    // A null error falls back to the generic message string.
                    Toast.makeText(getActivity(), error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, getActivity(), 0, false, AppRennonor.getLoggedInUserId()).execute();
    }
}
