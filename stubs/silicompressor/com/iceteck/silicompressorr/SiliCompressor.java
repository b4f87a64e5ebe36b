// Stand-in for com.iceteck.silicompressorr.SiliCompressor (SiliCompressor, not on Maven Central).
// It does NOT compress: compressVideo copies the video unchanged into the destination directory under a new
// name and returns the copy's path; width, height and bitrate are ignored.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiliCompressor {

    private static final SiliCompressor INSTANCE = new SiliCompressor();

    public static SiliCompressor with(Context context) {
        return INSTANCE;
    }

    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight, int bitrate)
            throws URISyntaxException {
        File dir = new File(destinationDir);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File destination = new File(dir, "VIDEO_" + stamp + ".mp4");
        for (int i = 1; destination.exists(); i++) {
            destination = new File(dir, "VIDEO_" + stamp + "_" + i + ".mp4");
        }
        try (InputStream in = new FileInputStream(videoFilePath);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return destination.getPath();
    }
}
