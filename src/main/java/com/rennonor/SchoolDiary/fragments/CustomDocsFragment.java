/*
 * Collects matching files from external storage on a background thread and shows them in a
 * multiple-choice ListView. The thread walks the storage tree through collect, which keeps names
 * that pass matches for the fragment's docType. It then sorts them and posts them to the main
 * thread, where files and the shown names are filled in the same order. getAllSelectedFile turns
 * the checked positions back into DocsDetails through that shared order.
 */
package com.rennonor.SchoolDiary.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.rennonor.SchoolDiary.pojo.DocsDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the PDF ("PDF") or audio ("Audio") files found on external storage, newest first, for
 * multiple choice.
 */
public class CustomDocsFragment extends Fragment {

    /**
     * Compared with the lower-cased file name, so "Song.MP3" matches ".mp3".
     */
    private static final String[] AUDIO = {".mp3", ".m4a", ".aac", ".wav", ".amr", ".ogg"};
    private String docType;
    private final ArrayList<File> files = new ArrayList<>();
    private ListView listView;

    public CustomDocsFragment() {
    }

    public CustomDocsFragment(Context context, String docType) {
        Bundle arguments = new Bundle();
        arguments.putString("docType", docType);
        setArguments(arguments);
    }

    /**
     * The type is kept in the arguments, so a page that the system recreates with the empty
     * constructor lists the same kind of file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.docType = getArguments().getString("docType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ArrayList<String> names = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, names);
        listView.setAdapter(adapter);
        // Walking the whole storage tree is kept off the main thread; only the posted Runnable
        // touches the list and its adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<File> found = new ArrayList<>();
                collect(Environment.getExternalStorageDirectory(), found);
                // Later lastModified comes first: a file changed today sorts ahead of one changed
                // last week.
                Collections.sort(found, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // files and names are filled from the same sorted list, so list position i
                        // is files.get(i).
                        files.clear();
                        files.addAll(found);
                        for (File file : found) {
                            names.add(file.getName());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
        return listView;
    }

    private void collect(File dir, List<File> found) {
        File[] children = dir.listFiles();
        // listFiles gives null for a path that cannot be read or is not a directory, and that path
        // is then skipped.
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                // Folders whose names start with a dot are not entered; files whose names start
                // with a dot are still checked.
                if (!file.getName().startsWith(".")) {
                    collect(file, found);
                }
            } else if (matches(file.getName().toLowerCase(Locale.ROOT))) {
                found.add(file);
            }
        }
    }

    private boolean matches(String name) {
        // Any docType other than "PDF" falls through to the audio extensions.
        if ("PDF".equals(docType)) {
            return name.endsWith(".pdf");
        }
        for (String extension : AUDIO) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public List<DocsDetails> getAllSelectedFile() {
        List<DocsDetails> selected = new ArrayList<>();
        // Before the view exists nothing is checked, so an empty list is returned.
        if (listView == null) {
            return selected;
        }
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Only positions within files are read.
        for (int i = 0; i < files.size(); i++) {
            if (checked.get(i)) {
                selected.add(new DocsDetails(files.get(i)));
            }
        }
        return selected;
    }
}
