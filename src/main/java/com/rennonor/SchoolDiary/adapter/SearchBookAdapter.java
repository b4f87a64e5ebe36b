/*
 * Fills each search-result row with title, author and type, and attaches two actions. A row tap
 * sends the whole result list, the tapped index and the book id to BookInformationActivity, so
 * that screen receives every result, not just the tapped one. The reserve button starts a
 * ReserveBookTask for that book. Outcomes of all reservations go to one shared listener that shows
 * a toast.
 */
package com.rennonor.SchoolDiary.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BookInformationActivity;
import com.rennonor.SchoolDiary.async.LibraryTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.LibrarySearchBook;

import java.util.ArrayList;

/**
 * Search results: a tap opens the book's details, the button reserves the book for the user.
 */
public class SearchBookAdapter extends RecyclerView.Adapter<SearchBookAdapter.ViewHolder> {

    private final Activity activity;
    private final ArrayList<LibrarySearchBook.Items> items;
    private final long loggedInUserId;

    public SearchBookAdapter(Activity activity, ArrayList<LibrarySearchBook.Items> items, long loggedInUserId) {
        this.activity = activity;
        this.items = items;
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.search_book_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Both listeners are replaced on every bind, so a recycled holder always acts on the item
        // it now shows.
        final LibrarySearchBook.Items item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.author.setText(item.getAuthor());
        holder.type.setText(item.getType());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BookInformationActivity.class);
                // The list travels in the Intent as a Serializable extra, so each element must be
                // serializable for the extra to work.
                intent.putExtra("tag_ids", items);
                intent.putExtra("position", position);
                // The extra named search_word carries the book id.
                intent.putExtra("search_word", item.getBookId());
                activity.startActivity(intent);
            }
        });
        holder.reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loggedInUserId fills both of the last two arguments. Each tap starts a new task,
                // so repeated taps send repeated requests.
                new LibraryTask.ReserveBookTask(reserveListener, item.getBookId(), loggedInUserId, loggedInUserId).execute();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shared by every row, so the success toast names no particular book.
     */
    private final CustomListener.StringListener reserveListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String result, long forUserId) {
            Toast.makeText(activity, R.string.library_book_reserved, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String error) {
            // A null error falls back to the generic try-again text.
            Toast.makeText(activity, error != null ? error : activity.getString(R.string.oops_something_went_wrong_please_try_again_later), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnauthorized() {
        }
    };

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, author, type;
        final Button reserve;

        /**
         * Views are found once per holder, so binding only sets text and listeners.
         */
        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtBookTitle);
            author = view.findViewById(R.id.txtBookAuthor);
            type = view.findViewById(R.id.txtBookType);
            reserve = view.findViewById(R.id.btnReserve);
        }
    }
}
