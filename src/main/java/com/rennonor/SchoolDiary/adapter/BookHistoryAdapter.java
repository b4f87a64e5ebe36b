/*
 * Adapter for the user's library history. Each BookHistory.Items row shows its title and its issue
 * and return dates, formatted by DateUtils.getFeesDate into the library strings.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.BookHistory;
import com.rennonor.SchoolDiary.util.DateUtils;

import java.util.List;

/**
 * The user's issue log: the book, when it was issued and when it came back.
 */
public class BookHistoryAdapter extends RecyclerView.Adapter<BookHistoryAdapter.ViewHolder> {

    private final Context context;
    private final List<BookHistory.Items> items;

    public BookHistoryAdapter(Context context, List<BookHistory.Items> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.book_history_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BookHistory.Items item = items.get(position);
        holder.title.setText(item.getTitle());
        // A missing issue date still shows the "issued on" label, with an empty date.
        holder.issued.setText(context.getString(R.string.library_issued_on, item.getIssueDate() != null ? DateUtils.getFeesDate(item.getIssueDate()) : ""));
        // A missing return date blanks the whole line, so a book not yet returned shows no return
        // text.
        holder.returned.setText(item.getReturnDate() != null ? context.getString(R.string.library_returned_on, DateUtils.getFeesDate(item.getReturnDate())) : "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the three text views found once per row, so binding doesn't repeat the lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, issued, returned;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtBookTitle);
            issued = view.findViewById(R.id.txtIssueDate);
            returned = view.findViewById(R.id.txtReturnDate);
        }
    }
}
