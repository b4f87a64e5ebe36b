/*
 * Shows a list of attachments full screen in a ViewPager, with one page per attachment. Each page
 * inflates a layout holding a TouchImageView and passes its touch updates on to the optional
 * touchImageViewListener. An image attachment loads from a fixed folder on external storage when
 * its file is there. Otherwise Glide downloads it as a bitmap, shows it, and saves a PNG copy
 * under a new name written back into the attachment.
 */
package layout

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.view.TouchImageView
import com.rennonor.npsdiary.R

import java.io.File
import java.io.FileOutputStream

class ChannelFullScreenAdapter(
    var _activity: Context,
    var attachments: List<Attachment>,
    var loggedInUserId: Long
) : PagerAdapter() {
    /**
     * Overwritten by every instantiateItem call, so it holds the attachment of the page created
     * most recently, not the one on screen.
     */
    lateinit var attachment: Attachment
    private var mCurrentView: View? = null
    var touchImageViewListener: TouchImageView.TouchImageViewListener? = null
    private val root = Environment.getExternalStorageDirectory().path

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are the inflated RelativeLayout roots; the cast throws if any other object is
        // passed in.
        return view === `object` as RelativeLayout
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        mCurrentView = container
    }

    override fun getCount(): Int {
        return attachments.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val inflater = _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.layout_fullscreen_image, container, false)
        val imgDisplay = view.findViewById<View>(R.id.imgDisplay) as TouchImageView
        // Wraps the outer listener so it can be set or changed after pages already exist.
        imgDisplay.touchListener = object : TouchImageView.TouchImageViewListener {
            override fun onTouchUpdate(isTouching: Boolean) {
                touchImageViewListener?.onTouchUpdate(isTouching)
            }
        }
        attachment = attachments[position]
        // Takes the part of the mime type before the slash and checks that it is a substring of
        // "image/jpg". For example, "image/png" gives "image", which passes, while
        // "application/pdf" gives "application", which does not.
        if ("image/jpg".contains(attachment.mimeType.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()[0])) {
            // After a download, fileName is replaced by the saved copy's name, so a later call for
            // the same attachment builds this path to that copy.
            val folder = "$root/School Diary/Media/School Diary Images/${attachment.fileName}"
            loadImageFromLocal(
                imgDisplay = imgDisplay,
                attachment = attachment,
                folder = folder
            )
            container.addView(view)
        }
        return view
    }

    private fun loadImageFromLocal(
        imgDisplay: ImageView,
        attachment: Attachment,
        folder: String
    ) {
        val file = File(folder)
        // The containment check keeps a fileName holding ".." from reading outside the images
        // folder; such names fall through to the download branch.
        if (file.exists() && isInsideFolder(file, File(root, "School Diary/Media/School Diary Images"))) {
            BitmapUtils.scanFile(_activity, folder)
            Glide.with(_activity)
                .load(file)
                .into(imgDisplay)
        } else {
            // Download the image, show it and store a local copy for later use
            Glide.with(_activity)
                .load(attachment.url)
                .asBitmap()
                .into(object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap?,
                        glideAnimation: GlideAnimation<in Bitmap?>?
                    ) {
                        imgDisplay.setImageBitmap(resource)
                        // Renames the shared Attachment object itself, which is what lets later
                        // page loads find the saved copy.
                        attachment.fileName = getNewFileName(attachment)
                        val folder = Environment.getExternalStorageDirectory()
                            .toString() + "/School Diary/Media/School Diary Images/"
                        val dir = File(folder)
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val file = File(dir, attachment.fileName)
                        // If the resolved name escapes the folder, nothing is saved, but the
                        // bitmap is still displayed.
                        if (!isInsideFolder(file, dir)) {
                            return
                        }
                        try {
                            val fOut = FileOutputStream(file)
                            // The data is always written as PNG whatever the extension is; PNG is
                            // lossless, so the quality value of 100 has no effect.
                            resource?.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                            fOut.flush()
                            fOut.close()
                            BitmapUtils.scanFile(_activity, attachment.fileName)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }
    }

    private fun isInsideFolder(file: File, dir: File): Boolean {
        return try {
            // Canonical paths resolve ".." and symlinks. Adding the separator stops a sibling such
            // as "School Diary Images2" from matching by prefix. Any I/O error counts as outside.
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    // Builds "<name without extension>_<attachmentId>.<mime subtype>"
    private fun getNewFileName(attachment: Attachment): String {
        // For example, "notes.v2.jpg" with id 7 and "image/jpeg" gives "notes.v2_7.jpeg". A mime
        // type without a slash makes index 1 throw.
        val fileName: String
        val lastIndex: Int = attachment.fileName.lastIndexOf('.')
        fileName = if (lastIndex != -1) {
            attachment.fileName.substring(0, lastIndex)
        } else {
            attachment.fileName
        }
        return "${fileName}_${attachment.attachmentId}.${attachment.mimeType.split("/".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()[1]}"
    }

    /**
     * Requires the container to be a ViewPager and the page object to be the RelativeLayout
     * returned by instantiateItem.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)
    }
}
