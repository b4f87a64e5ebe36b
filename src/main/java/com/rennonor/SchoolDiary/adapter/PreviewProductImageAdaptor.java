/*
 * Loads product thumbnails with Picasso from each MediaStore item's URL. Selection is stored in
 * the items, not the adapter: a bind frames the item whose selected flag is set, and a tap only
 * passes the position to the host activity. The frame therefore moves only after the flags change
 * and the rows are bound again.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.store.FullViewProductImageActivity;
import com.rennonor.SchoolDiary.pojo.MediaStore;

import java.util.List;

/**
 * The thumbnail strip under the product pager. The selected image is drawn framed, and a tap shows
 * that image in the pager.
 */
public class PreviewProductImageAdaptor extends RecyclerView.Adapter<PreviewProductImageAdaptor.Holder> {

    private Context context;
    private List<MediaStore> mediaList;

    public PreviewProductImageAdaptor(Context context, List<MediaStore> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.preview_product_image_adaptor, parent, false));
        // The listener is set once per holder, not on every bind. The position is read at click
        // time, so it matches whatever item the holder shows now.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the row is being removed or is not laid out yet, so the tap is
                // ignored; a host other than FullViewProductImageActivity also ignores it.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && context instanceof FullViewProductImageActivity) {
                    ((FullViewProductImageActivity) context).setSelectedView(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaStore media = mediaList.get(position);
        Picasso.get().load(media.getUrl()).placeholder(R.drawable.product_placeholder).into(holder.imageView);
        // Resource 0 clears the background. This matters because a recycled holder may still carry
        // the frame from a previously selected item.
        holder.imageView.setBackgroundResource(media.isSelected() ? R.drawable.product_color_selected_bg : 0);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView imageView;

        Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.previewImage);
        }
    }
}
