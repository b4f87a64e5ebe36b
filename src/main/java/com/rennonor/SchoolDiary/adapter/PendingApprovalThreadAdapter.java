/*
 * Lists wall threads that are waiting for approval, and lets the user approve or reject each one;
 * a rejection requires a reason. getView builds each row and wires its taps: the row opens
 * WallPendingListActivity, and the two buttons record the row in threadPosition and open a
 * confirmation dialog. The dialog starts a WallTask request, chosen by whether the item has a
 * broadcastId. Its listener is wrapped so that, on success, threadPosition is reset to the item's
 * current index before the shared listener shows a toast, removes that entry from data and
 * refreshes the list.
 */
package com.rennonor.SchoolDiary.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rey.material.widget.Button;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.WallPendingListActivity;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.util.List;

public class PendingApprovalThreadAdapter extends BaseAdapter {
    /**
     * Shared with the caller and changed in place: the success listeners remove approved or
     * rejected items from this list.
     */
    private List<Wall> data;
    private LayoutInflater infalter;
    private Context context;
    private Wall wall;
    /**
     * Reason field of the reject dialog that was opened most recently; the Reject button handler
     * reads it at click time.
     */
    private EditText edtReject;
    private long loggedInUserId;
    /**
     * Index that each of the four success listeners removes from data. It is set on every tap,
     * then reset by the forApproval, forBroadcast and forReject wrappers just before a success is
     * passed on.
     */
    private int threadPosition;

    public PendingApprovalThreadAdapter(List<Wall> strings, Context context, long loggedInUserId) {
        data = strings;
        this.context = context;
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Wall getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        public ImageView imgProfile1;
        public TextView txtName;
        public TextView txtMessage;
        public TextView txtTime;
        public Button btnApprove;
        public Button btnReject;
        public TextView txtRecipient;
        public RelativeLayout layout;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored. Hidden buttons or a
        // hidden recipient line therefore never carry over to another item.
        final ViewHolder holder = new ViewHolder();
        infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalter.inflate(R.layout.pending_approval_list_item, parent, false);
        holder.imgProfile1 = (ImageView) convertView.findViewById(R.id.imgProfile1);
        holder.txtName = (TextView) convertView.findViewById(R.id.txtContactName);
        holder.txtMessage = (TextView) convertView.findViewById(R.id.txtvWeetMessage);
        holder.txtTime = (TextView) convertView.findViewById(R.id.txtvWeetTime);
        holder.btnApprove = (Button) convertView.findViewById(R.id.btnApprove);
        holder.btnReject = (Button) convertView.findViewById(R.id.btnReject);
        holder.txtRecipient = (TextView) convertView.findViewById(R.id.txtRecipient);
        holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);

        // The tags hold the row index, but the click listeners below use the captured position
        // instead.
        holder.btnApprove.setTag(position);
        holder.btnReject.setTag(position);

        // Users whose role is teacher, in any letter case, get no approve or reject buttons.
        if(UserPreferenceManager.Companion.forUser(loggedInUserId,context).getUserRole().equalsIgnoreCase("teacher")) {
            holder.btnApprove.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
        }

        wall  = data.get(position);

        // The message type picks the preview. text/plain shows the text itself. Any type
        // containing audio or image (the part of audio/mp3 or image/jpg before the slash) shows
        // Voice or Image, and application/pdf shows Attachment. Any other type leaves txtMessage
        // as inflated.
        if (wall.getMessageType().equalsIgnoreCase("text/plain")) {
            holder.txtMessage.setText(wall.getText());
        } else if (wall.getMessageType().contains("audio/mp3".split("/")[0])) {
            holder.txtMessage.setText("Voice");
        } else if (wall.getMessageType().contains("image/jpg".split("/")[0])) {
            holder.txtMessage.setText("Image");
        } else if (wall.getMessageType().equalsIgnoreCase("application/pdf")) {
            holder.txtMessage.setText("Attachment");
        }

        // Missing name parts become empty strings, so a sender with only a first name shows as
        // that name followed by a space.
        String firstName = wall.getCreatedBy().getFirstName() != null ? wall.getCreatedBy().getFirstName() : "";
        String lastName = wall.getCreatedBy().getLastName() != null ? wall.getCreatedBy().getLastName() : "";
        String displayName = firstName + " " + lastName;
        String recipientName = null;

        // Direct threads, where broadcastId is 0, name the first recipient; broadcasts show their
        // tag name instead.
        if(wall.getBroadcastId()==0) {
            if (wall.getRecipients() != null && wall.getRecipients().get(0) != null) {
                recipientName = wall.getRecipients().get(0).getFirstName();
                String recipientLastName = wall.getRecipients().get(0).getLastName();
                // Example: first name Ann with last name Lee gives Ann Lee; Ann with an empty last
                // name gives Ann; a null first name with Lee gives Lee.
                String name = (recipientName != null ? recipientName + " " : "") + recipientLastName;
                if (recipientName == null || !recipientName.equals("")) {
                    recipientName = name;
                }
                if (recipientLastName != null && recipientLastName.equals("")) {
                    recipientName = wall.getRecipients().get(0).getFirstName();
                }
            }
        } else {
            Logger.logger("wall.getBroadcastId() = "+wall.getBroadcastId());
            Logger.logger("wall.getBroadcastId() Tag Name  = "+new Gson().toJson(wall));
            recipientName = wall.getTagName();
        }
        holder.txtName.setText(displayName);

        // Without a recipient name the whole To line is hidden.
        if (recipientName != null) {
            holder.txtRecipient.setText(context.getResources().getString(R.string.to) + " " + recipientName);
        } else {
            holder.txtRecipient.setVisibility(View.GONE);
        }

        // The timestamp is formatted with the application context rather than the adapter's
        // context.
        String time = DateUtils.getWallDisplayTime(AppRennonor.getAppContext(), data.get(position).getTimestamp());
        holder.txtTime.setText(time);

        FontUtils.setFont(context, holder.txtName, FontUtils.MYRIADPRO_SEMIBOLD, 0);
        FontUtils.setFont(context, holder.txtMessage, FontUtils.MYRIADPRO_REGULAR, 0);
        FontUtils.setFont(context, holder.txtTime, FontUtils.MYRIADPRO_REGULAR, 0);

        // The avatar is drawn from the shortened sender name and the row position; no image is
        // loaded.
        Bitmap b2 = BitmapUtils.drawTextToBitmap(context, IOUtils.getShortName(holder.txtName.getText().toString()), position);
        b2 = BitmapUtils.getRoundedCornerBitmap(b2, 200);
        holder.imgProfile1.setImageBitmap(b2);

        // Tapping the row opens the pending list for this thread, passing the threadId and
        // broadcastId of the item at this position.
        holder.layout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context, WallPendingListActivity.class);
                intent.putExtra("threadId",data.get(position).getThreadId());
                intent.putExtra("broadcastId",data.get(position).getBroadcastId());
                context.startActivity(intent);
            }
        });

        holder.btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // threadPosition keeps the most recently tapped row. Each request resets it to the
                // index of its own item before the success listener removes that item.
                threadPosition = position;
                threadApprove(position);
            }
        });

        holder.btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                threadPosition = position;
                threadReject(position);
            }
        });

        return convertView;
    }

    /**
     * Shared success path for approving a direct thread: toast, remove the entry at
     * threadPosition, redraw. It depends on threadPosition already pointing at the approved item,
     * which the forApproval wrapper sets.
     */
    CustomListener.ApprovalListener approvalListener = new CustomListener.ApprovalListener() {

        @Override
        public void onSuccess(String mResponse) {
            Toast.makeText(context, context.getResources().getString(R.string.thread_approve),
                    Toast.LENGTH_SHORT).show();
            data.remove(threadPosition);
            notifyDataSetChanged();
        }

        @Override
        public void onError(String mResponse) { }
    };

    /**
     * Counterpart for broadcast approval. onError and onUnauthorized do nothing, so a failed
     * request leaves the row listed without any message.
     */
    CustomListener.StringListener broadcastApproveListener = new CustomListener.StringListener() {

        @Override
        public void onSuccess(String mResponse, long id) {
            Logger.logger("ApprovedData",  mResponse);
            Toast.makeText(context, context.getResources().getString(R.string.thread_approve),
                    Toast.LENGTH_SHORT).show();
            data.remove(threadPosition);
            notifyDataSetChanged();
        }

        @Override
        public void onError(String mResponse) { }

        @Override
        public void onUnauthorized() {
        }
    };

    /**
     * Success path for rejecting a direct thread. It removes the entry the same way approval does,
     * but shows the reject toast.
     */
    CustomListener.RejectListener rejectListener = new CustomListener.RejectListener() {
        @Override
        public void onSuccess(String mResponse) {
            Toast.makeText(context, context.getResources().getString(R.string.thread_reject),
                    Toast.LENGTH_SHORT).show();
            data.remove(threadPosition);
            notifyDataSetChanged();
        }

        @Override
        public void onError(String mResponse) {

        }
    };

    /**
     * Success path for rejecting a broadcast. It is reached through the same forBroadcast wrapper
     * that broadcast approval uses.
     */
    CustomListener.StringListener broadcastRejectListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String mResponse, long id) {
            Toast.makeText(context, context.getResources().getString(R.string.thread_reject),
                    Toast.LENGTH_SHORT).show();
            data.remove(threadPosition);
            notifyDataSetChanged();
        }

        @Override
        public void onError(String mResponse) {

        }

        @Override
        public void onUnauthorized() {
        }
    };

    /**
     * Ties a response to the Wall it was sent for. On success it looks up where that item now
     * sits, because earlier removals or later taps may have changed threadPosition. If the item is
     * gone, indexOf returns -1 and the success is dropped. Example: rows A, B, C; approve B, then
     * C, and B answers first. B is removed at index 1, so on C's success indexOf gives 1 and C is
     * removed there.
     */
    private CustomListener.ApprovalListener forApproval(final Wall item, final CustomListener.ApprovalListener listener) {
        return new CustomListener.ApprovalListener() {
            @Override
            public void onSuccess(String mResponse) {
                threadPosition = data.indexOf(item);
                if (threadPosition >= 0) {
                    listener.onSuccess(mResponse);
                }
            }

            @Override
            public void onError(String mResponse) {
                listener.onError(mResponse);
            }
        };
    }

    /**
     * Same lookup for the broadcast approve and reject listeners, which share the StringListener
     * type. The id argument and onUnauthorized are passed straight through.
     */
    private CustomListener.StringListener forBroadcast(final Wall item, final CustomListener.StringListener listener) {
        return new CustomListener.StringListener() {
            @Override
            public void onSuccess(String mResponse, long id) {
                threadPosition = data.indexOf(item);
                if (threadPosition >= 0) {
                    listener.onSuccess(mResponse, id);
                }
            }

            @Override
            public void onError(String mResponse) {
                listener.onError(mResponse);
            }

            @Override
            public void onUnauthorized() {
                listener.onUnauthorized();
            }
        };
    }

    /**
     * Same lookup for rejecting a direct thread.
     */
    private CustomListener.RejectListener forReject(final Wall item, final CustomListener.RejectListener listener) {
        return new CustomListener.RejectListener() {
            @Override
            public void onSuccess(String mResponse) {
                threadPosition = data.indexOf(item);
                if (threadPosition >= 0) {
                    listener.onSuccess(mResponse);
                }
            }

            @Override
            public void onError(String mResponse) {
                listener.onError(mResponse);
            }
        };
    }

    /**
     * Asks for confirmation before approving. The item is taken when the dialog opens, then sent
     * to the thread or broadcast task according to its broadcastId.
     */
    public void threadApprove(final int position) {
        // The Wall is captured when the dialog opens, so the request still targets this item even
        // if the list changes while the dialog is up.
        final Wall item = data.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(context.getResources().getString(R.string.thread_approve_alert));
        builder.setPositiveButton(context.getResources().getString(R.string.approve),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(item.getBroadcastId()==0) {
                            new WallTask.ThreadApprovalTask(forApproval(item, approvalListener), context,
                                    item.getThreadId(),
                                    loggedInUserId).execute();
                        } else {
                            new WallTask.MessageBroadcastApproveTask(forBroadcast(item, broadcastApproveListener),item.getBroadcastId(),loggedInUserId).execute();
                        }
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    public void threadReject(final int position) {
        // Captured now, for the same reason as in threadApprove.
        final Wall item = data.get(position);

        // Initializing a new EditText
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Stored in the edtReject field so that the Reject handler, attached in onShow, can read
        // the typed reason.
        edtReject = new EditText(context);
        edtReject.setPadding(10, 10, 10, 10);
        edtReject.setHint(context.getResources().getString(R.string.reject_reason_hint));
        edtReject.getBackground()
                .mutate()
                .setColorFilter(context.getResources().getColor(R.color.grey_black), PorterDuff.Mode.SRC_ATOP);

        builder.setTitle(context.getResources().getString(R.string.app_name));
        // Null listeners here. The Reject button gets its own handler once the dialog is shown,
        // because a handler set on the builder would close the dialog even when no reason was
        // typed.
        builder.setPositiveButton(context.getResources().getString(R.string.reject), null);
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);
        builder.setView(edtReject);

        // create alert dialog
        final AlertDialog mAlertDialog = builder.create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                android.widget.Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A reason that is blank after trimming keeps the dialog open and shows a
                        // toast. Otherwise the dialog closes and the untrimmed text is sent with
                        // the request.
                        if (!edtReject.getText().toString().trim().equals("")) {
                            mAlertDialog.dismiss();
                            if (item.getBroadcastId() == 0) {
                                // for normal messages rejection
                                new WallTask.ThreadRejectTask(forReject(item, rejectListener),context,
                                        item.getThreadId(),
                                        edtReject.getText().toString(),
                                        loggedInUserId).execute();
                            } else {
                                // for broadcast messages rejection
                                new WallTask.MessageBroadcastRejectTask(forBroadcast(item, broadcastRejectListener),
                                        item.getBroadcastId(),
                                        edtReject.getText().toString(), loggedInUserId).execute();
                            }
                        }else {
                            Toast.makeText(context, context.getResources().getString(R.string.please_enter_the_reason_for_rejection),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });

        mAlertDialog.show();
    }
}
