/*
 * Loads an image through Picasso into an ImageView, shrinking bitmaps wider than 1920 pixels, and
 * writes the loaded bitmap to a file under external storage. The URL overload only builds a
 * RequestCreator and delegates to the second overload. That overload attaches a width-limiting
 * transformation and a Target whose success callback shows the image, writes it to disk, requests
 * a media scan, then calls afterLoad.
 */
package com.rennonor.SchoolDiary

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import com.squareup.picasso.Transformation
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.Logger
import java.io.File
import java.io.FileOutputStream

fun ImageView.loadAndSaveFromPicasso(
    url: String,
    fileName: String,
    mimeType: String? = null,
    afterLoad: ((Bitmap, Picasso.LoadedFrom) -> Unit)? = null,
    onFailed: (( e: Exception, errorDrawable: Drawable) -> Unit)? = null) {
    // Uses the shared Picasso instance and keeps all other arguments unchanged.
    this.loadAndSaveFromPicasso(Picasso.get().load(url), fileName, mimeType, afterLoad, onFailed)
}

fun ImageView.loadAndSaveFromPicasso(
    requestCreator: RequestCreator,
    fileName: String,
    mimeType: String? = null,
    afterLoad: ((Bitmap, Picasso.LoadedFrom) -> Unit)? = null,
    onFailed: (( e: Exception, errorDrawable: Drawable) -> Unit)? = null) {

    val newWidth = 1920

    val cropPosterTransformation = object : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            if (source.width < newWidth) {
                //No need to resize
                return source
            }
            // Keeps the aspect ratio, so a 3840x2160 source becomes 1920 by (1920 * 0.5625) =
            // 1080.
            val newHeight = (newWidth.toDouble() * (source.height.toDouble() / source.width.toDouble())).toInt()
            val result = Bitmap.createScaledBitmap(source, newWidth, newHeight, false)
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle()
            }
            return result
        }

        override fun key(): String {
            // Includes the width so cached results are separated by target width.
            return "cropPosterTransformation$newWidth"
        }
    }

    var target = object : Target {
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            Logger.logger("onPrepareLoad method called.")
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            e?.printStackTrace()
            // onFailed runs whenever the exception is present; a blank drawable stands in when no error drawable is set.
            if (e == null) return
            onFailed?.invoke(e, errorDrawable ?: ColorDrawable())
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            setImageBitmap(bitmap)
            val path = Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Images/"
            val mediaFile = "$path$fileName"
            // Write failures are only printed, so the media scan and afterLoad still run
            // afterwards.
            try {
                val file = File(mediaFile)
                file.createNewFile()
                val ostream = FileOutputStream(file)
                // Downscaled images are saved with lower quality
                bitmap.compress(
                    if (mimeType != null && mimeType.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    if (bitmap.width == newWidth) 80 else 100,
                    ostream)
                ostream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs after the write, so the scanner sees the finished file.
            BitmapUtils.scanFile(context, mediaFile)
            afterLoad?.invoke(bitmap, from)
        }
    }

    requestCreator
        .transform(cropPosterTransformation)
        .into(target)
    // Picasso holds targets weakly, so storing it in the view tag keeps the callbacks alive until
    // the load finishes.
    tag = target
}
