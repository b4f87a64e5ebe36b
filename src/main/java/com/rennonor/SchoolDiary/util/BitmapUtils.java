/*
 * Image helpers: downscaling a picked image into a JPEG in the app's image folder, stamping the
 * app name on a picture, drawing coloured initial avatars and cutting rounded corners. Compression
 * runs through compress, which opens the source twice via open, first for its bounds and then for
 * its pixels. The source must therefore be readable more than once. The drawing helpers return new
 * bitmaps and leave their input bitmaps as they are.
 */
package com.rennonor.SchoolDiary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Longest side in pixels of a compressed image; both the power-of-two sampling and the final
     * exact scale aim at it.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    /**
     * Avatar backgrounds, picked by position modulo the array length.
     */
    private static final int[] AVATAR_COLOURS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41, 0xFF3949AB
    };

    /**
     * Tells the media scanner about a new or changed file, so galleries list it.
     */
    public static void scanFile(Context context, String path) {
        // A null path is ignored; the scanner is started with no mime types and no completion
        // callback.
        if (path == null) return;
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Reads an image from a content:// or file:// URI text or a plain path, scales it down to at
     * most 1280 px on its longer side and saves it as a JPEG in the app's image folder. Returns
     * the new file's path; throws an unchecked exception when the image cannot be read or
     * written.
     */
    public static String compressImage(String imageUri, Context context) {
        try {
            return compress(imageUri, context);
        } catch (IOException e) {
            // The IOException is wrapped so callers need no checked-exception handling.
            throw new IllegalArgumentException(e);
        }
    }

    private static String compress(String imageUri, Context context) throws IOException {
        // The first pass reads only the dimensions, so no pixels are allocated for a large image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(imageUri, context)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        // Finds the largest power of two that still leaves the longer side at least 1280. For
        // 5000x3000, 5000/2=2500 passes and 5000/4=1250 does not, so sampleSize is 2 and decoding
        // gives about 2500x1500. An unreadable image leaves the bounds non-positive, so the loop
        // never runs.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = open(imageUri, context)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // Reached when the second pass cannot decode the data, for example when it is not an
        // image.
        if (bitmap == null) throw new IOException("Cannot decode " + imageUri);
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Exact scale after sampling: 2500x1500 gives a scale of 0.512 and a result of 1280x768.
        // Images already at most 1280 on their longer side keep their decoded size.
        if (longer > MAX_IMAGE_SIDE) {
            float scale = (float) MAX_IMAGE_SIDE / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Images/");
        if (!dir.exists()) dir.mkdirs();
        // The file name carries the current time in milliseconds.
        File file = new File(dir, "School_Diary_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file.getPath();
    }

    private static InputStream open(String imageUri, Context context) throws IOException {
        if (imageUri == null) throw new IOException("No image");
        if (imageUri.startsWith("content://") || imageUri.startsWith("file://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(imageUri));
            if (in == null) throw new IOException("Cannot open " + imageUri);
            return in;
        }
        return new java.io.FileInputStream(imageUri);
    }

    /**
     * Delegates to FileUtils.getPath, which gives null when the provider exposes no file path.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    /**
     * The image at the path with the app's name written in its lower right corner, for sharing.
     */
    public static Bitmap drawText(Context context, String filePath) {
        Bitmap source = BitmapFactory.decodeFile(filePath);
        if (source == null) return null;
        // A mutable ARGB copy is needed because Canvas cannot draw on the immutable bitmap that
        // decodeFile returns; an undecodable file gives null above.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        // Text grows with the width but never goes below 16 px. A 1000 px wide image gets 40 px
        // text and a 20 px margin, so the baseline sits 20 px above the bottom and the text ends
        // 20 px from the right edge.
        paint.setTextSize(Math.max(16f, bitmap.getWidth() / 25f));
        String text = context.getString(R.string.app_name);
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float margin = paint.getTextSize() / 2;
        canvas.drawText(text, bitmap.getWidth() - textBounds.width() - margin, bitmap.getHeight() - margin, paint);
        return bitmap;
    }

    /**
     * A square avatar with the text (e.g. initials) centred in white; the background colour
     * follows the list position, so neighbouring rows differ.
     */
    public static Bitmap drawTextToBitmap(Context context, String text, int position) {
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Position 10 picks index 2 of the eight colours.
        canvas.drawColor(AVATAR_COLOURS[Math.abs(position) % AVATAR_COLOURS.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        String label = text == null ? "" : text;
        // ascent is negative, so moving the centre by half of descent plus ascent lowers the
        // baseline until the glyphs sit vertically centred. Null text draws an empty label.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(label, size / 2f, y, paint);
        return bitmap;
    }

    /**
     * Draws an opaque rounded rectangle on a transparent canvas, then SRC_IN keeps the source's
     * pixels only where that shape was drawn, so the corners stay transparent. pixels is the
     * corner radius in both directions.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Drawable getRoundedCornerDrawable(Bitmap bitmap, int pixels) {
        // Resources come from the application context, so no Context parameter is needed.
        return new BitmapDrawable(AppRennonor.getAppContext().getResources(), getRoundedCornerBitmap(bitmap, pixels));
    }
}
