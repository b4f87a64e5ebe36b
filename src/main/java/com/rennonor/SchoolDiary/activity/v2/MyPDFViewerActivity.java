/*
 * Renders each page of a local PDF file to a bitmap as the list scrolls, using the platform
 * PdfRenderer. onCreate opens the renderer once and the list adapter shares it. If opening fails,
 * the error view is shown and no adapter is set. onDestroy closes the renderer, so pages can
 * render for as long as the activity lives.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;

import java.io.File;

/**
 * Shows the PDF file named in "net.sf.andpdf.extra.PDFFILENAME", one page under the other.
 */
public class MyPDFViewerActivity extends AppCompatActivity {

    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pdf_viewer);
        // String.valueOf turns a missing extra into the path "null". That path fails to open
        // below, and the error view is shown.
        File file = new File(String.valueOf(getIntent().getStringExtra("net.sf.andpdf.extra.PDFFILENAME")));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(file.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView error = findViewById(R.id.pdfError);
        try {
            // Any failure lands in the catch: a missing file, a file that is not a PDF, or no read
            // access.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (Exception e) {
            e.printStackTrace();
            error.setVisibility(View.VISIBLE);
            return;
        }
        ((ListView) findViewById(R.id.pdfPages)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // One row per page; the row position is the page index passed to openPage.
                return renderer.getPageCount();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(MyPDFViewerActivity.this);
                image.setAdjustViewBounds(true);
                // PdfRenderer allows only one open page at a time, so the page is closed before
                // getView returns.
                PdfRenderer.Page page = renderer.openPage(position);
                // The bitmap is never narrower than the page. A list 1080 wide with a 612 by 792
                // page gives width 1080 and height 1080*792/612, which integer division truncates
                // to 1397.
                int width = Math.max(parent.getWidth(), page.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // White fill first, because rendering draws onto the bitmap's existing pixels and
                // transparent page areas would otherwise show black.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                image.setImageBitmap(bitmap);
                return image;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (renderer != null) {
            renderer.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
