/*
 * Shows exam reports as cards, indented by level: term, subterm or subterm test. Tapping a card's
 * button builds a report URL, then either opens a PDF downloaded earlier or fetches it with
 * WallTask.FetchAttachMent. When a download finishes, pdfListener writes the bytes to external
 * storage, records the media path and dates in the database, and opens the file. The click
 * handler, fetchAttachMent and pdfListener share state through selectedPosition and the id fields.
 * pdfListenerFor restores selectedPosition to the downloading row before pdfListener runs.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.datalayer.ExamReportQueries;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.ExamReport;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExamReportAdapter extends RecyclerView.Adapter<ExamReportAdapter.Holder> {


    private Context context;

    /**
     * Kept by reference as the caller passed it, and read by index from the click handler and the
     * download callback, so positions must still match the rows when a download completes.
     */
    List<ExamReport> examReportList;
    /**
     * Used only by fetchAttachMent, to read back the date a report was last downloaded.
     */
    private ExamReportQueries db = new ExamReportQueries();


    /**
     * Index of the row whose report is being opened or downloaded; pdfListener reads it to pick
     * the row to update.
     */
    private int selectedPosition;
    private long termId;
    private long loggedInUserId;
    /**
     * Copied from the tapped row and used to build the fallback report URL when the row has no URL
     * of its own.
     */
    private long subtermId,subtermTestId, childId, academicYearId;
    private Child selectedChild;
    /**
     * Local file path recorded by an earlier download of the tapped report, if any;
     * fetchAttachMent checks whether that file still exists.
     */
    private String mediaPath;
    private ExamReport report;

    public ExamReportAdapter(Context context, List<ExamReport> examReportList, Child selectedChild, long loggedInUserId) {
        this.context = context;
        this.examReportList = examReportList;
        this.selectedChild = selectedChild;
        this.loggedInUserId=loggedInUserId;


    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.examreport_list_adapter, null, false);

        return new Holder(v, context, examReportList);
    }

    @Override
    public int getItemCount() {
        return examReportList.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final View btnExamReport = holder.btnExamReport;
        final ExamReport report = examReportList.get(position);
        // The margins set below give the card an indent by level, in pixels converted from dp.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams();

        // The subterm test id is checked first, so a row with both subterm and test ids is shown
        // as a test; left margins are 48dp for a test, 32dp for a subterm, and 16dp with a 16dp
        // top gap for a term.
        if (report.getSubTermTestId() > 0) {
            holder.name.setText(report.getSubTermTest());
            params.setMargins(dpToPx(48), dpToPx(4), dpToPx(16), dpToPx(4));
        } else if (report.getSubTermId() > 0) {
            holder.name.setText(report.getSubTerm());
            params.setMargins(dpToPx(32), dpToPx(4), dpToPx(16), dpToPx(4));
        } else {
            holder.name.setText(report.getTerm());
            params.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(4));
        }
        // Dummy rows keep their heading but hide the button, so they cannot start a fetch.
        btnExamReport.setVisibility(report.isDummy() ? View.GONE:View.VISIBLE);
        // Requested so the changed margins are applied to a recycled card.
        holder.cardView.requestLayout();

        btnExamReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped row is kept in adapter fields. pdfListener reads selectedPosition
                // when the download finishes, and it is set back to the row that started that
                // download first.
                selectedPosition = position;
                childId = selectedChild.getId();
                academicYearId = examReportList.get(position).getAcademicYearId();
                termId = examReportList.get(position).getTermId();
                subtermId = examReportList.get(position).getSubTermId();
                subtermTestId = examReportList.get(position).getSubTermTestId();


                Logger.logger("termId =" + termId);
                Logger.logger("termIdS =" + subtermId);


                String url;
                // An absolute http URL is used as is; a leading slash is dropped before joining
                // the base, e.g. "/r/7.pdf" becomes base + "r/7.pdf"; any other value is joined
                // directly.
                if (examReportList.get(position).getReportUrl()!=null && examReportList.get(position).getReportUrl().length()!=0) {

                    if (examReportList.get(position).getReportUrl().startsWith("http")) {
                        url = examReportList.get(position).getReportUrl();
                    } else if (examReportList.get(position).getReportUrl().startsWith("/")) {
                        url = "https://reports.example/api/" + examReportList.get(position).getReportUrl().substring(1);

                    } else {
                        url = "https://reports.example/api/" + examReportList.get(position).getReportUrl();
                    }

                } else {

                    // With no stored URL the query is built from the ids, e.g. child 5, year 2,
                    // term 3 gives
                    // "...?childId=5&academicYearId=2&termId=3&subtermId=0&subtermTestId=0".
                    url = "https://reports.example/api/" + "PerformanceReport/PDF/" + "?childId=" + childId + "&" +
                            "academicYearId=" + academicYearId + "&" +
                            "termId=" + termId + "&" +
                            "subtermId=" + subtermId + "&" +
                            "subtermTestId=" + subtermTestId;
                }


                Logger.logger("PDF URL =" + url);

                mediaPath = examReportList.get(position).getMediaPath();
                // selectedPosition was just set to position, so this is the tapped row's report.
                ExamReport report = examReportList.get(selectedPosition);

                fetchAttachMent(url, mediaPath, report);


            }
        });
    }


    /**
     * Holds the heading text, the report button and the card whose margins onBindViewHolder
     * changes.
     */
    public class Holder extends RecyclerView.ViewHolder {
        Context context;
        TextView name;
        Button btnExamReport;
        MaterialCardView cardView;

        List<ExamReport> notificationList;

        public Holder(View itemView, Context context, List<ExamReport> notificationList) {
            super(itemView);

            name = (TextView) itemView.findViewById(com.rennonor.npsdiary.R.id.name);
            btnExamReport = (Button) itemView.findViewById(R.id.btnExamReport);
            cardView = itemView.findViewById(R.id.card_view);


        }
    }

    /**
     * Shared download callback; it reads selectedPosition, so it is reached through
     * pdfListenerFor, which restores that index first.
     */
    CustomListener.GetRecordedVWeetListener pdfListener = new CustomListener.GetRecordedVWeetListener() {

        @Override
        public void onSuccess(byte[] mFinalResult, long loggedinUser) {
            try {
                // The attachments folder is created on the first download.
                File pictureLocalDirectory = new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/School Diary/Media/School Diary Attachments/");
                if (!pictureLocalDirectory.exists()) {
                    pictureLocalDirectory.mkdirs();
                }


                // The name joins the child, academic year, term, subterm and subterm test ids, e.g.
                // child 5, year 2, term 3, no subterm gives "Report_5_2_3_0_0.pdf".
                String path = Environment.getExternalStorageDirectory().getPath()
                        + "/School Diary/Media/School Diary Attachments/" + "Report_" +
                        examReportList.get(selectedPosition).getChildId() + "_" +
                        examReportList.get(selectedPosition).getAcademicYearId() + "_" +
                        examReportList.get(selectedPosition).getTermId() + "_" +
                        examReportList.get(selectedPosition).getSubTermId() + "_" +
                        examReportList.get(selectedPosition).getSubTermTestId() + ".pdf";
                File pdf = new File(path);
                FileOutputStream fos;

                // Writes the whole response in one go, replacing any earlier file with the same
                // name.
                fos = new FileOutputStream(pdf);
                fos.write(mFinalResult);
                fos.flush();
                fos.close();


                // Database errors are caught here, so the PDF still opens after a failed record
                // update.
                try {
                    SqliteHelper.DatabaseHandler db = com.rennonor.SchoolDiary.AppRennonor.getSqliteHelper(loggedinUser).mOpenHelper;

                    ExamReport report = examReportList.get(selectedPosition);
                    // Saving the path lets the next tap find the local file and compare dates
                    // instead of downloading again.
                    report.setMediaPath(path);
                    report.setCreatedOn(DateUtils.localToGMT(Calendar.getInstance().getTime()));

                    ExamReportQueries examReportQueries = new ExamReportQueries();
                    // The downloaded time is formatted in the device's default time zone with a
                    // literal 'Z'; fetchAttachMent later compares it with the published date.
                    examReportQueries.updateDownloadedDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Calendar.getInstance().getTime()), report, loggedInUserId);
                    // The published date is stored next to the downloaded date for the same report
                    // and user.
                    examReportQueries.updatePublishedDate(examReportList.get(selectedPosition).getPublishedDate(), report, loggedInUserId);


                    Logger.logger("Exam Date =" + report.getCreatedOn());


                    BitmapUtils.scanFile(context, path);
                    db.updateExamReport(report);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Opened whether or not the database step above succeeded.
                showPdfFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError() {

        }
    };


    /**
     * Scales by screen density and rounds, e.g. 16dp at density 2.0 gives 32px.
     */
    private int dpToPx(int dp) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Captures the position at the moment the download starts, so a tap on another row meanwhile
     * cannot make the result be saved under that row; errors pass through unchanged.
     */
    private CustomListener.GetRecordedVWeetListener pdfListenerFor(final int position) {
        return new CustomListener.GetRecordedVWeetListener() {
            @Override
            public void onSuccess(byte[] mFinalResult, long loggedinUser) {
                selectedPosition = position;
                pdfListener.onSuccess(mFinalResult, loggedinUser);
            }

            @Override
            public void onError() {
                pdfListener.onError();
            }
        };
    }

    /**
     * Three cases: a local file exists, so open it or download again if it is stale; no file and
     * no network, so show the connection notice; otherwise download.
     */
    private void fetchAttachMent(String pdfUrl, String _mediaPath, ExamReport report) {
        if (_mediaPath != null && new File(_mediaPath).exists()) {

            //check last modified date
            Date lastModified = DateUtils.getMediaDate(examReportList.get(selectedPosition).getPublishedDate());
            Logger.logger("Modified Date One :- " + lastModified);

            Logger.logger("LOgger imp :- " + report);

            String downloadedDate = db.getDownloadedDate(report, loggedInUserId);

            Date downloadModified = DateUtils.getMediaDate(downloadedDate);
            Logger.logger("Modified Date Two :- " + downloadModified);
            Logger.logger("Modified Date T :- " + downloadedDate);


            // after is strict, so equal dates open the cached file; only a published date later
            // than the last download triggers a new download, which can happen even offline.
            if (lastModified.after(downloadModified)) {
                new WallTask.FetchAttachMent(new WeakReference<Context>(context), pdfListenerFor(selectedPosition), loggedInUserId).execute(pdfUrl);
            } else {
                showPdfFile(_mediaPath);
            }

        } else if (!IOUtils.isConnectingToInternet(context)) {
            // Reached only when no local copy exists and the device is offline.
            AppRennonor.checkNetworkConnection(context);
        } else {
            new WallTask.FetchAttachMent(new WeakReference<Context>(context), pdfListenerFor(selectedPosition), loggedInUserId).execute(pdfUrl);
        }
    }


    private void showPdfFile(String filePath) {
        File aFile = new File(filePath);
        try {
            if (aFile.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", aFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Read and write access is granted to each package that can handle a plain
                    // VIEW intent, queried before the data and type are set.
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/pdf");
                    context.startActivity(intent);
                } else {
                    // Below N the file URI is passed directly, with no permission grants.
                    Uri path = Uri.fromFile(aFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }

            } else {
                // Shown when the path from the database or the download no longer points to a
                // file.
                Toast.makeText(context, context.getResources()
                        .getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException e) {

            // With no external app able to view the PDF, the in-app viewer is opened with the file
            // path as an extra.
            try
            {
                Intent intent1 = new Intent(context, MyPDFViewerActivity.class);
                intent1.putExtra("net.sf.andpdf.extra.PDFFILENAME", filePath);
                Logger.logger("PDF PATH=" + filePath);
                context.startActivity(intent1);
            } catch (Exception et)
            {
                et.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
