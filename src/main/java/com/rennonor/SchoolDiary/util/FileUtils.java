/*
 * File system helpers for the app's media: creating its folder tree on external storage, reading a
 * file's extension, and turning a picked URI into a readable file path. getPath resolves document,
 * content and file URIs to paths through providers and the MediaStore DATA column. tryGetPath
 * builds on getPath and, when no readable path comes back, copies the content into the cache
 * instead. Failures give null rather than exceptions.
 */
package com.rennonor.SchoolDiary.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Creates the app's media folders on external storage, if missing.
     */
    public static void createFileStructure() {
        String media = Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/";
        String[] folders = {"School Diary Images", "School Diary Audio", "School Diary Video", "School Diary Attachments"};
        for (String folder : folders) {
            File dir = new File(media + folder);
            // A folder that cannot be created is only logged, and the loop goes on with the rest.
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.logger("FileUtils: cannot create " + dir.getPath());
            }
        }
    }

    /**
     * The text after the last dot of the name, e.g. "mp3" for "a/b/voice.mp3"; "" without a dot.
     */
    public static String getFileExtension(String path) {
        if (path == null) return "";
        // Only the last path segment counts, so "a.b/c" gives "", not "b/c".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The file system path behind a picked URI, or null when the provider exposes none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // file URIs carry the path directly.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String documentId = DocumentsContract.getDocumentId(uri);
            // Document ids look like "type:rest", for example "primary:DCIM/a.jpg" or "image:42".
            String[] split = documentId.split(":");
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the external
                // storage directory plus "/DCIM/a.jpg". Other volumes give null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id already holds the path after its prefix.
                if (documentId.startsWith("raw:")) return documentId.substring(4);
                try {
                    // Numeric ids are looked up under public downloads; any other id gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // "image:42" queries the images table for _id 42; types other than image, video and
            // audio use the general files table.
            if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs are asked for their DATA column directly.
            return getDataColumn(context, uri, null, null);
        }
        // Any other scheme falls back to the URI's path part.
        return uri.getPath();
    }

    /**
     * Like getPath, but when the provider gives no readable file the content is copied into the
     * app's cache, named after the mime type's extension, and that copy's path is returned.
     */
    public static String tryGetPath(Context context, Uri uri, String mimeType) {
        if (uri == null) return null;
        String path = null;
        try {
            // Exceptions from getPath are logged and treated as no path.
            path = getPath(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A path is used only if the file can actually be read.
        if (path != null && new File(path).canRead()) return path;
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Unknown mime types use the text after the slash, so "application/x-foo" gives "x-foo"; a
        // null type gives an empty extension.
        if (extension == null) extension = mimeType == null ? "" : mimeType.substring(mimeType.lastIndexOf('/') + 1);
        // The copy is named after the current time in milliseconds and placed in the cache
        // directory.
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "." + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            // Copies in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or copying gives null.
            return null;
        }
        return copy.getPath();
    }

    /**
     * Returns the first row's DATA column. It gives null when there is no cursor, no row or no
     * such column, or when the query throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
