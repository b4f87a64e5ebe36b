/*
 * Backs a ListView of external links, each showing a description and an underlined link that opens
 * in a web view activity. For admins, each row also has an edit button that opens the add screen
 * with the link, and a long press that asks to confirm deletion. A confirmed delete runs
 * DeleteExternalLinksPeople. On success deleteListenerFor finds the row's current index by id,
 * stores it in deletePosicion, and deleteExternalLinksListener removes that row and refreshes the
 * list.
 */
package com.rennonor.SchoolDiary.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.Button;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.ExternalLinksAddActivity;
import com.rennonor.SchoolDiary.activity.ExternalLinksWebViewActivity;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.async.UserTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.ExternalLinks;
import com.rennonor.SchoolDiary.util.FontUtils;

import java.io.Serializable;
import java.util.List;

public class ExternalLinksAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list, kept by reference, so clear and a successful delete change it too.
     */
    private List<ExternalLinks> data;
    private LayoutInflater infalter;
    private boolean isAdmin;
    private long loggedInUserId;

    public ExternalLinksAdapter(Context context, List<ExternalLinks> data, boolean isAdmin, long loggedInUserId){
        this.context = context;
        this.data = data;
        this.isAdmin = isAdmin;
        this.loggedInUserId= loggedInUserId;


    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ExternalLinks getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, not the link's database id.
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView; the SuppressLint annotation
        // silences the lint warning about this.
        infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalter.inflate(R.layout.external_links_list_item, parent, false);

        ViewHolder holder   = new ViewHolder();

        holder.description  = (TextView) convertView.findViewById(R.id.description);
        holder.link         = (TextView) convertView.findViewById(R.id.link);
        holder.layout       = (RelativeLayout)convertView.findViewById(R.id.layout);
        holder.edit         = (Button)convertView.findViewById(R.id.edit);

        FontUtils.setFont(context, holder.description, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);
        FontUtils.setFont(context, holder.link, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE);

        holder.description.setText(data.get(position).getDescription());
        holder.link.setText(data.get(position).getLink());

        // The tag carries the row index for the long-press handler.
        holder.layout.setTag(position);
        holder.link.setPaintFlags(holder.link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(context, ExternalLinksWebViewActivity.class);
                // The link text is passed under the "link" extra.
                in.putExtra("link", data.get(position).getLink());
                context.startActivity(in);
            }
        });


        // Only admins get the edit button made visible and the long-press delete; for other users
        // neither handler is set.
        if(isAdmin) {
            holder.edit.setVisibility(View.VISIBLE);
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(context, ExternalLinksAddActivity.class);
                    // The cast needs ExternalLinks to implement Serializable, or it throws
                    // ClassCastException.
                    in.putExtra("external_intent_edit", (Serializable) data.get(position));
                    context.startActivity(in);
                }
            });
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is stored in deletePosicion to look up the link to delete. The
                    // delete callback removes the row by the link's id.
                    String vaanch = view.getTag().toString();
                    // Recovers the row index from the tag set in getView.
                    deletePosicion = Integer.parseInt(vaanch);
                    final long id = data.get(deletePosicion).getId();
                    ShowAlertDialog(id);
                    // Returning true consumes the long press so the row click does not fire.
                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * Index of the row to remove; the long press sets it, and deleteListenerFor overwrites it with
     * the index found by id before the removal.
     */
    int deletePosicion;

    /**
     * Empties the shared list, then redraws the now-empty ListView.
     */
    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView description, link;
        RelativeLayout layout;
        Button edit;
    }

    /**
     * The positive button starts the delete task for this id; the negative button does nothing
     * further, since an AlertDialog button dismisses the dialog.
     */
    public void ShowAlertDialog(final long id) {
        final String btn1 = context.getResources().getString(R.string.delete);
        final String btn2 = context.getResources().getString(R.string.no);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TaskExecutor.execute(new UserTask.DeleteExternalLinksPeople(context, id, deleteListenerFor(id), loggedInUserId));
                    }
                })
                .setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle(context.getResources().getString(R.string.app_name));
        dialog.setMessage(context.getResources().getString(R.string.do_you_really_want_to_delete));

        dialog.show();

    }

    /**
     * The row is looked up by id only when the delete succeeds, so rows added or removed in the
     * meantime do not shift the target. The loop stops at the first match, and if no row has the
     * id, nothing is removed and no message is shown.
     */
    private CustomListener.DeleteExternalLinksListener deleteListenerFor(final long id) {
        return new CustomListener.DeleteExternalLinksListener() {
            @Override
            public void onUnauthorized() {
                deleteExternalLinksListener.onUnauthorized();
            }

            @Override
            public void onSuccess(String result) {
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getId() == id) {
                        deletePosicion = i;
                        deleteExternalLinksListener.onSuccess(result);
                        break;
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                deleteExternalLinksListener.onError(errorMessage);
            }
        };
    }

    /**
     * Shared handler for toasts and removal; onSuccess removes the row at deletePosicion, so that
     * index must be set before it runs, as deleteListenerFor does.
     */
    CustomListener.DeleteExternalLinksListener deleteExternalLinksListener = new CustomListener.DeleteExternalLinksListener() {
        @Override
        public void onUnauthorized() {
            Toast.makeText(context, context.getResources().getString(R.string.unauthorized_access), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(String result) {
            Toast.makeText(context, context.getResources().getString(R.string.external_link_deleted_successfully), Toast.LENGTH_SHORT).show();
            data.remove(deletePosicion);
            notifyDataSetChanged();

        }

        @Override
        public void onError(String errorMessage) {
            // A null message falls back to the generic error string.
            if (errorMessage != null) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();

            }

        }
    };

}
