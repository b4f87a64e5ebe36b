/*
 * Binds each fee Payment of one child to a list row and handles the row's actions. getView fills a
 * reused ViewHolder, styles the row by its paid status, draws the due date through showDueDate,
 * and ties the row checkbox to the selectedPayments list, which the caller passes in and
 * setAllChecked also fills. Tapping the receipt button stores the payment id in the paymentId
 * field and starts a background download. pdfListener then writes the bytes to external storage,
 * records the path through storeFilePath, and opens the file with showPdfFile. onSuccess reads
 * paymentId when the bytes arrive, so the file is saved under the id of the most recent tap.
 */
package com.rennonor.SchoolDiary.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.rey.material.widget.Button;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.FeesData;
import com.rennonor.SchoolDiary.pojo.Payment;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Array adapter over Payment rows. items is the same list given to the superclass, so the
 * positions used by getView match getCount and getItem.
 */
public class FeesAdapter extends ArrayAdapter<Payment> {

    private LayoutInflater inflater;
    private Context context;
    private String mediaPath;
    private Calendar dateTime;
    /**
     * Set by setAllChecked and read by each row's checkbox click handler.
     */
    private boolean selectAllStatus = false;
    /**
     * Indexed by position in getView, and searched by id in onSuccess to attach the saved receipt
     * path.
     */
    private ArrayList<Payment> items;
    private Activity activity;
    private Child selectedChild;
    /**
     * When false, every row's checkbox is hidden whatever the payment's status.
     */
    private boolean checkPaymentOption;
    /**
     * Sent with the child id and payment id when a receipt is requested.
     */
    private long academicYearId;
    /**
     * Replaced each time a fee details dialog is opened, and holds only the most recently shown
     * sub-details.
     */
    private FeeSubDetailsAdapter adapter;
    /**
     * Chooses the per-user preference store, amount formatting and module checks used while
     * binding rows.
     */
    private long loggedInUserId;

    /**
     * Shared with the caller, which passes this list in, and changed in place here. getView
     * matches entries by id, but the click handler and setAllChecked use contains, which relies on
     * Payment equality.
     */
    private ArrayList<Payment> selectedPayments;

    /**
     * The context must be an Activity, because it is cast to Activity to get the inflater and the
     * activity field; any other Context throws ClassCastException here.
     */
    public FeesAdapter(Context context, int textViewResourceId, ArrayList<Payment> items, ArrayList<Payment> selected, Child selectedChild, boolean checkPaymentOption, long academicYearId, long loggedInUserId) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.selectedPayments = selected;
        inflater = ((Activity) context).getLayoutInflater();
        dateTime = Calendar.getInstance();
        dateTime.setTimeZone(TimeZone.getDefault());
        this.activity = (Activity) context;
        this.selectedChild = selectedChild;
        this.checkPaymentOption = checkPaymentOption;
        this.academicYearId = academicYearId;
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @SuppressLint("ViewHolder")
    @Override
    public @NonNull
    View getView(final int position, View convertView1, ViewGroup parent) {
        View convertView = convertView1;
        final ViewHolder holder;
        final Payment payment = items.get(position);
        // A new row is inflated once and its view lookups are cached in a ViewHolder stored as the
        // tag. Reused rows skip all findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.fees_list_item_layout, parent, false);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvPaid = (TextView) convertView.findViewById(R.id.tvPaid);
            holder.selectCheckBox = (CheckBox) convertView.findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox);
            holder.convenienceFeesValue = (TextView) convertView.findViewById(R.id.convenienceFeesValue);
            holder.convenienceFees = (TextView) convertView.findViewById(R.id.convenienceFees);
            holder.lateFeeText = (TextView) convertView.findViewById(R.id.lateFeeText);
            holder.lateFeeValue = (TextView) convertView.findViewById(R.id.lateFeeValue);
            holder.layout1 = (RelativeLayout) convertView.findViewById(R.id.layout1);
            holder.btnReceipt = (Button) convertView.findViewById(R.id.btnReceipt);
            holder.feesDetails= (Button) convertView.findViewById(R.id.feesDetails);
            holder.tvPaymentMethod = (TextView) convertView.findViewById(R.id.tvPaymentMethod);
            holder.tvPaymentMethodValue = (TextView) convertView.findViewById(R.id.tvPaymentMethodValue);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtMonth = (TextView) convertView.findViewById(R.id.txtMonth);
            holder.txtYear = (TextView) convertView.findViewById(R.id.txtYear);
            holder.installment = (TextView) convertView.findViewById(R.id.installment);

            // The receipt button font is set only when the row is created, because a reused row
            // keeps it.
            FontUtils.setFont(context, holder.btnReceipt, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Preferences are read on every bind. The Fees_Details permission decides whether the
        // details button is shown.
        UserPreferenceManager pm = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        boolean showDetails = pm.hasPermission(Constants.Permission.Fees_Details);
        holder.feesDetails.setVisibility(showDetails ? View.VISIBLE : View.GONE);

        // The loop stops at the first id match, leaving the box checked. If selectedPayments is
        // empty the loop body never runs, so the checkbox keeps the checked state the reused view
        // already had.
        for ( Payment p : selectedPayments) {
            if ( p.getId() == payment.getId() ) {
                holder.selectCheckBox.setChecked(true);
                break;
            } else {
                holder.selectCheckBox.setChecked(false);
            }
        }
        // Only the last branch decides the outcome; the earlier setChecked calls are overwritten.
        // A payment already in selectedPayments is unchecked and removed, and any other payment is
        // checked and added. Two taps on the same row therefore add it and then remove it.
        holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllStatus == true) {
                    holder.selectCheckBox.setChecked(true);
                }
                boolean bool = selectedPayments.contains(payment);
                holder.selectCheckBox.setChecked(bool);
                if (selectedPayments.contains(payment)) {
                    holder.selectCheckBox.setChecked(false);
                    selectedPayments.remove(payment);
                } else {
                    holder.selectCheckBox.setChecked(true);
                    selectedPayments.add(payment);
                }
                Logger.logger("position adapter = " + position, "selectedPaymentIds " + selectedPayments.size());
            }
        });

        // The installment label is only made visible here. No branch hides it again for a payment
        // without an installment.
        if(payment.getInstallment() != null && !payment.getInstallment().equalsIgnoreCase("")){
            holder.installment.setText(payment.getInstallment());
            holder.installment.setVisibility(View.VISIBLE);
        }

        // Records the tapped payment's id in the field that onSuccess reads later, then builds the
        // receipt request from the academic year, the selected child and that id.
        holder.btnReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentId = payment.getId();
                String feeUrl = "https://fees-portal.example/api/fees/receipt?academicYearId=" + academicYearId + "&childId=" + selectedChild.getId() + "&paymentId=" + paymentId;
                Logger.logger("FEE URL =" + feeUrl);
                fetchAttachment(feeUrl);
            }
        });

        // The dialog opens only when the payment has at least one fee sub-detail. With none, or
        // with null, the tap does nothing.
        holder.feesDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(context.getResources().getString(R.string.fees_details));
                builder.setCancelable(true);
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                View layout = inflater.inflate(R.layout.simple_list_view, null);
                ListView listView = (ListView)layout.findViewById(R.id.listView);
                if(payment.getFeeSubDetails()!=null && payment.getFeeSubDetails().size()>0) {
                    adapter = new FeeSubDetailsAdapter(getContext(), payment.getFeeSubDetails());
                    listView.setAdapter(adapter);
                    builder.setView(layout);
                    builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            return;
                        }
                    });
                    builder.show();
                }
            }
        });


        // The amount is formatted for the logged-in user through IOUtils.
        holder.tvAmount.setText(IOUtils.getFormatedAmount(context,payment.getAmount(),loggedInUserId));

        // The late fee text and value appear only for a non-zero calculated late fee, with the
        // value shown after a leading space.
        if (payment.getCalculatedLateFee() != 0) {
            holder.lateFeeValue.setText(" " + payment.getCalculatedLateFee());
            holder.lateFeeText.setVisibility(View.VISIBLE);
            holder.lateFeeValue.setVisibility(View.VISIBLE);
        } else {
            holder.lateFeeText.setVisibility(View.GONE);
            holder.lateFeeValue.setVisibility(View.GONE);
        }

        // Status matching is exact and case-sensitive against "paid", "unPaid" and
        // "chequeSubmitted". Any other value leaves the styling the reused view already had. A
        // null status throws here.
        if (payment.getPaidStatus().equals("paid")) {
            Logger.logger("paidDate = " + payment.getPaidDate());
            holder.tvPaid.setText(context.getResources().getString(R.string.paid_on_col));
            holder.tvPaymentMethodValue.setText(payment.getPaymentMethod());
            holder.selectCheckBox.setVisibility(View.GONE);

            holder.layout1.setBackgroundResource(R.drawable.green_round_border);
            // The receipt button is shown only when the module check passes for this user.
            // Otherwise its visibility is left as it was.
            if (Common.INSTANCE.checkModule(context, "9F5HJK", loggedInUserId)) {
                holder.btnReceipt.setVisibility(View.VISIBLE);
            }
            // A paid row shows its due date boxes only when a paid date exists. Without one the
            // date text is cleared and the boxes keep their earlier values.
            if (payment.getPaidDate() != null) {
                showDueDate(payment.getNextPaymentDate(), holder);
                holder.tvDate.setText(" " + DateUtils.getFeesDate(payment.getPaidDate()));
            } else {
                holder.tvDate.setText("");
            }
        } else if (payment.getPaidStatus().equals("unPaid")) {
            // Unpaid rows hide the paid label, the paid date, the payment method and the receipt
            // button, and show the checkbox inside an orange border.
            holder.tvPaid.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            holder.btnReceipt.setVisibility(View.GONE);
            holder.tvDate.setVisibility(View.GONE);
            holder.layout1.setBackgroundResource(R.drawable.orange_round_border);
            if (payment.getNextPaymentDate() != null) {

                showDueDate(payment.getNextPaymentDate(), holder);
            }
            holder.tvPaymentMethod.setVisibility(View.GONE);
            holder.tvPaymentMethodValue.setVisibility(View.GONE);
        } else if (payment.getPaidStatus().equals("chequeSubmitted")) {
            // In this branch the later GONE call on the checkbox wins over the earlier VISIBLE, so
            // cheque-submitted rows never show the checkbox. showDueDate is called even when the
            // next payment date is null.
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            holder.btnReceipt.setVisibility(View.GONE);
            holder.tvPaymentMethod.setVisibility(View.GONE);
            holder.tvPaymentMethodValue.setVisibility(View.GONE);
            holder.btnReceipt.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.GONE);
            holder.tvPaid.setText(context.getResources().getString(R.string.cheque_submitted_on_col));
            holder.layout1.setBackgroundResource(R.drawable.brown_round_border);
            if (payment.getPaidDate() != null) {
                holder.tvDate.setText(" " + DateUtils.getFeesDate(payment.getPaidDate()));
            } else {
                holder.tvDate.setText("");
            }

            showDueDate(payment.getNextPaymentDate(), holder);
        }


        // This runs after the status styling and so overrides it. With payment options on, paid
        // rows lose the checkbox and unpaid rows show it. With them off, every row hides it.
        if (checkPaymentOption) {
            if (payment.getPaidStatus().equals("paid")) {
                holder.selectCheckBox.setVisibility(View.GONE);
                if (Common.INSTANCE.checkModule(context, "9F5HJK", loggedInUserId)) {
                    holder.btnReceipt.setVisibility(View.VISIBLE);
                }
            }
            if (payment.getPaidStatus().equals("unPaid")) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            }
        } else {
            holder.selectCheckBox.setVisibility(View.GONE);
        }
        // The role check runs last. Any role other than "user", matched ignoring case, makes the
        // checkbox INVISIBLE, which keeps its space in the layout, and this overrides every
        // earlier choice.
        if (!UserPreferenceManager.Companion.forUser(loggedInUserId, context).getUserRole().equalsIgnoreCase("user")) {
            holder.selectCheckBox.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Caches a row's child views so rebinding avoids repeated lookups. One holder is stored per
     * inflated row view.
     */
    static class ViewHolder {
        TextView tvAmount;
        TextView tvDate;
        TextView tvPaid;
        CheckBox selectCheckBox;
        TextView convenienceFees;
        Button btnReceipt;
        Button feesDetails;
        TextView tvPaymentMethod;
        TextView tvPaymentMethodValue;
        TextView convenienceFeesValue;
        TextView txtDate;
        TextView txtMonth;
        TextView txtYear;
        TextView lateFeeText;
        TextView lateFeeValue;
        RelativeLayout layout1;
        TextView installment;

        public CheckBox getCheckBox() {
            return selectCheckBox;
        }

        public void setCheckBox(CheckBox selectCheckBox) {
            this.selectCheckBox = selectCheckBox;
        }
    }

    /**
     * Converts the raw date through DateUtils.getFeesDate, parses the result as day-month-year,
     * and fills the three date boxes. The day comes from an int, so it has no leading zero, for
     * example 5 rather than 05. The month is the short name in the default locale, and the year
     * has four digits.
     */
    private void showDueDate(String nextPayDate, ViewHolder holder) {
        Date paidDate = null;
        String date = DateUtils.getFeesDate(nextPayDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            paidDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Logger.logger("paidDate = " + paidDate);

        Calendar mCal = Calendar.getInstance();
        mCal.setTime(paidDate);
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String month_name = month_date.format(paidDate);
        int dayOfMonth = mCal.get(Calendar.DAY_OF_MONTH);
        int year = mCal.get(Calendar.YEAR);

        holder.txtMonth.setText(month_name + "");
        holder.txtYear.setText(year + "");
        holder.txtDate.setText(dayOfMonth + "");
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    private void fetchAttachment(String url) {
        mediaPath = null;
        if (mediaPath != null && new File(mediaPath).exists()) {
            showPdfFile(mediaPath);
        } else {
            // Without a connection, this shows the app's network notice and stops, and no request
            // is made.
            if (!IOUtils.isConnectingToInternet(context)) {
                AppRennonor.checkNetworkConnection(context);
                return;
            }
            // The context is held only weakly by the task. The downloaded bytes are delivered to
            // pdfListener.
            new WallTask.FetchAttachMent(new WeakReference<>(context), pdfListener, loggedInUserId).execute(url);
        }
    }

    /**
     * Set by the receipt click and read in onSuccess to name the file and to find matching
     * payments.
     */
    private long paymentId;

    /**
     * Receives the downloaded receipt bytes. onError does nothing, so a failed download gives the
     * user no feedback.
     */
    CustomListener.GetRecordedVWeetListener pdfListener = new CustomListener.GetRecordedVWeetListener() {
        @Override
        public void onSuccess(byte[] array, long id) {
            // The receipt is saved under the School Diary attachments folder on external storage.
            // The folder is created, with any missing parents, if it is missing. Any failure is
            // logged and nothing is shown to the user.
            try {
                File pdfFile;
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Attachments/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The file is named from paymentId, so payment 42 becomes Receipt_42.pdf. A second
                // download for the same payment overwrites it.
                String path = Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Attachments/Receipt_" + paymentId + ".pdf";
                pdfFile = new File(path);
                FileOutputStream fos = new FileOutputStream(pdfFile);
                fos.write(array);
                fos.flush();
                fos.close();
                // The path is saved in the stored fee data before the in-memory items are updated.
                // An exception there skips the update and the viewer, but it is still caught
                // below.
                storeFilePath(path, paymentId);
                try {
                    // Every item with a matching id gets the path, not only the first one.
                    for (Payment p : items) {
                        if (p.getId() == paymentId) {
                            p.setLocalFeeReceipt(path);
                        }
                    }
                    // Registers the new file with the media scanner. Failures here are logged, and
                    // the PDF is still opened.
                    BitmapUtils.scanFile(context, path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showPdfFile(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onError() {
        }
    };

    /**
     * Opens the PDF in an external viewer. If no activity handles the intent, it falls back to the
     * in-app MyPDFViewerActivity.
     */
    private void showPdfFile(String filePath) {
        final File file = new File(filePath);
        try {
            if (file.exists()) {
                // From Android N a plain file URI cannot be passed to another app, so a
                // FileProvider content URI is used. Its authority is the package name followed by
                // ".provider".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri pdfUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    Intent share = new Intent(Intent.ACTION_VIEW);
                    // The query uses the intent before its data is set. Every matching activity's
                    // package is granted read and write access to the URI.
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The read grant on the intent covers whichever viewer the system finally
                    // starts.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setDataAndType(pdfUri, "application/pdf");
                    context.startActivity(share);
                } else {
                    // Before Android N the raw file URI is passed directly.
                    Uri path = Uri.fromFile(file);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(path, "application/pdf");
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(pdfIntent);
                }
            } else {
                // Reached only when the file has been removed since it was saved.
                Toast.makeText(context, context.getResources().getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {
            // No external PDF viewer installed, fall back to the in-app viewer
            try {
                // The path is passed under the extra key that the in-app viewer reads.
                Intent intent = new Intent(context, MyPDFViewerActivity.class);
                intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", filePath);
                Logger.logger("PDF PATH=" + filePath);
                context.startActivity(intent);
            } catch (Exception ae) {
                ae.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the cached fee data for the selected child and sets the local receipt path on each
     * payment whose id matches. It then writes the whole list back as JSON, so an opened receipt
     * can be found again later.
     */
    private void storeFilePath(String path, long paymentId) {
        Logger.logger("payment id = " + paymentId);
        UserPreferenceManager um = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        List<FeesData> feeDataList = um.getFeesChild(selectedChild.getId());
        for (int i = 0; i < feeDataList.size(); i++) {
            ArrayList<Payment> payList = new ArrayList<>();
            for (Payment p : feeDataList.get(i).getPayments()) {
                if (p.getId() == paymentId) {
                    p.setLocalFeeReceipt(path);
                }
                payList.add(p);

            }
            feeDataList.get(i).setPayments(payList);
            // The save runs once per FeesData entry. Each write holds the full list, so the last
            // one contains every change. With an empty list nothing is written.
            um.setFeesChild(new Gson().toJson(feeDataList));
        }
        // Child id 0 is read here only to log each payment's amount and stored receipt path.
        List<FeesData> feeList = um.getFeesChild(0L);
        for (FeesData f : feeList) {
            for (Payment p : f.getPayments()) {
                Logger.logger("setLocalFeeReceipt id  = " + p.getAmount() + " " + p.getLocalFeeReceipt());
            }
        }
    }

    /**
     * Returns the English ordinal suffix for a day number. 11, 12 and 13 give "th", then the last
     * digit decides: 21 gives "st", 22 "nd", 23 "rd", and 24 or 30 give "th".
     */
    private String getFormatedDay(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Sets the flag used by the checkbox handler. When true, every item not already in
     * selectedPayments is collected and appended in one call, so repeated calls add no duplicates
     * by equality. When false, only the flag changes and the list is left as it is. No data-change
     * notice is sent, so checkboxes update only when rows are bound again.
     */
    public void setAllChecked(boolean status) {
        selectAllStatus = status;
        if (selectAllStatus) {
            ArrayList<Payment> temp = new ArrayList<>();
            for ( Payment p : items) {
                if ( !selectedPayments.contains(p) ) {
                    temp.add(p);
                    Log.e("TAG", "payments =" + temp.size());
                }
            }
            if ( temp.size() > 0 ) {
                selectedPayments.addAll(temp);
            }
            ArrayList<Payment> arrayList = new ArrayList<>();
            for (Payment p : selectedPayments) {
            }
        }
    }
}
