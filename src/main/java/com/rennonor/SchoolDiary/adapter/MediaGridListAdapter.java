/*
 * Shows a mixed list of header and media items in a grid, using each item's getItemType as the
 * view type, where 0 means header. The constructor installs a span lookup on the given
 * GridLayoutManager, so headers take the full spanCount and media cells take one span. Media cells
 * show an image thumbnail or a fixed icon. A tap opens a PDF in the viewer and any other media in
 * MyDownloadsAdapter.MyDialogFragment at that item's index in mediaList. addItem, removeItem and
 * clearAllData change items and send the matching notification.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity;
import com.rennonor.SchoolDiary.pojo.MediaDetails;
import com.rennonor.SchoolDiary.pojo.MediaGridItem;
import com.rennonor.SchoolDiary.pojo.MediaHeaderItem;
import com.rennonor.SchoolDiary.pojo.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Date headers spanning the whole row, each followed by its media cells. It works on the list it
 * is given, so the screen sees every added or removed item. A PDF opens in the viewer, other media
 * in the full-screen pager over mediaList.
 */
public class MediaGridListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<MediaItem> items;
    private final ArrayList<MediaDetails> mediaList;
    private final long loggedInUserId;

    public MediaGridListAdapter(Context context, List<MediaItem> items, GridLayoutManager gridLayoutManager, final int spanCount, ArrayList<MediaDetails> mediaList, long loggedInUserId) {
        this.context = context;
        this.items = items;
        this.mediaList = mediaList;
        this.loggedInUserId = loggedInUserId;
        // With spanCount 3, a header fills a whole row and up to three media cells share each
        // following row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == 0 ? spanCount : 1;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 means header throughout: both the span lookup and the layout choice rely on it.
        return items.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(viewType == 0 ? R.layout.media_grid_list_adapter_header : R.layout.media_grid_list_adapter_item, parent, false);
        // An anonymous ViewHolder is enough because views are looked up again on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItem item = items.get(position);
        // Headers are recognised here by class but elsewhere by view type, so a MediaHeaderItem
        // has to report type 0.
        if (item instanceof MediaHeaderItem) {
            ((TextView) holder.itemView.findViewById(R.id.txtMediaHeader)).setText(((MediaHeaderItem) item).getHeader());
            return;
        }
        final MediaDetails media = ((MediaGridItem) item).getMediaDetails();
        ImageView image = holder.itemView.findViewById(R.id.imgMedia);
        // Images load from the local mediaPath; audio gets its thumbnail and any other type the
        // document icon.
        if (media.getType().startsWith("image")) {
            Glide.with(context).load(media.getMediaPath()).into(image);
        } else {
            image.setImageResource(media.getType().startsWith("audio") ? R.drawable.audio_thumbnail : R.drawable.pdf_icon);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (media.getType().equalsIgnoreCase("application/pdf")) {
                    context.startActivity(new Intent(context, MyPDFViewerActivity.class).putExtra("net.sf.andpdf.extra.PDFFILENAME", media.getMediaPath()));
                } else {
                    // indexOf uses equals. Media not found in mediaList gives -1, which is raised
                    // to 0 so the dialog opens at the first item.
                    int index = Math.max(0, mediaList.indexOf(media));
                    new MyDownloadsAdapter.MyDialogFragment(index, mediaList, loggedInUserId)
                            .show(((FragmentActivity) context).getSupportFragmentManager(), "MediaGridListAdapter");
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(MediaItem item) {
        items.add(item);
        // The new item is always last, so its position is size - 1: 5 once the list holds 6 items.
        notifyItemInserted(items.size() - 1);
    }

    public void removeItem(MediaItem item) {
        // Finds the first equal item; an item that is not in the list is ignored.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void clearAllData() {
        items.clear();
        // A full refresh is used because every position has gone.
        notifyDataSetChanged();
    }

    public void removeAll() {
        // Same effect as clearAllData.
        clearAllData();
    }
}
