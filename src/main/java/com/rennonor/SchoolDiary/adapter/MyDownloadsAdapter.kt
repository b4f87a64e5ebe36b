/*
 * Shows a flat list that mixes String section headers with MediaDetails entries for downloaded
 * files, and picks the row layout from each element's class. Tapping an image or audio entry opens
 * a full-screen dialog fragment that pages through only the media entries. Other types are handed
 * to an external viewer through an ACTION_VIEW intent. A long press offers deletion, which removes
 * the file from disk and the entry from the list. The dialog fragment keeps its data in its
 * arguments bundle and offers sharing, where images are re-rendered into a temp file, and
 * forwarding, which routes by user role and child count.
 */
package com.rennonor.SchoolDiary.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.TagsContactsListActivity
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity
import com.rennonor.SchoolDiary.activity.v2.SelectChildActivity
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.pojo.WallResponse
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable

/**
 * The list may hold only Strings and MediaDetails, because binding casts every non-String element
 * to MediaDetails. The context must be a FragmentActivity for the image and audio tap path, and an
 * Activity for the dialog's share and forward buttons. isFromProfileDetails hides the file-name
 * label on media rows.
 */
class MyDownloadsAdapter(private var filteredMediaList: ArrayList<Any>, var context: Context, var isFromProfileDetails: Boolean) :
    RecyclerView.Adapter<ViewHolder>() {
    /**
     * Read once when the adapter is built and handed to each dialog fragment, which uses it for
     * the database and preference lookups.
     */
    var loggedInUserId: Long = AppRennonor.getLoggedInUserId()

    /**
     * These values are returned by getItemViewType and compared in onCreateViewHolder; any value
     * other than VIEW_TYPE_HEADER gets a media row.
     */
    companion object {
        val VIEW_TYPE_HEADER = 1
        val VIEW_TYPE_MEDIA = 2
    }

    /**
     * The diff is computed against the old list with move detection on, and only then is the
     * reference swapped. The swap comes before dispatch so that any rebinds it triggers read the
     * new list.
     */
    fun updateList(newList: ArrayList<Any>) {
        val diffCallback = MyDiffCallback(filteredMediaList, newList)
        val diffResult = DiffUtil.calculateDiff(diffCallback, true)
        filteredMediaList = newList
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val viewHolder: ViewHolder

        if (viewType == VIEW_TYPE_HEADER) {
            val headerView = inflater.inflate(R.layout.my_downloads_list_header, parent, false)
            viewHolder = HeaderViewHolder(headerView)
        } else {
            val mediaView = inflater.inflate(R.layout.my_downloads_list_item, parent, false)
            viewHolder = MediaViewHolder(mediaView)
        }

        // Check if the isFromProfileDetails flag is true and adjust visibility accordingly
        if (isFromProfileDetails && viewHolder is MediaViewHolder) {
            // The row keeps only its thumbnail; the label is gone for the life of this holder, so
            // the flag cannot be switched per row later.
            viewHolder.fileName.visibility = View.GONE
        }

        return viewHolder
    }

    /**
     * Removes the first element equal to item and redraws the whole list, so there is no per-item
     * animation.
     */
    private fun removeItem(item: Any) {
        filteredMediaList.remove(item)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filteredMediaList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any non-String element counts as media, even one that is not a MediaDetails.
        return if (filteredMediaList[position] is String) VIEW_TYPE_HEADER else VIEW_TYPE_MEDIA
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemView = holder.itemView

        if (holder is HeaderViewHolder) {
            val headerText = holder.headerText
            headerText.text = filteredMediaList[position] as String
        } else if (holder is MediaViewHolder) {
            val item = filteredMediaList[position] as MediaDetails
            val type: String = item.type
            // Checks run in order and the first match wins. "image/jpg" split on "/" gives
            // ["image", "jpg"]; dropLastWhile removes nothing because no part is empty; index 0 is
            // "image". A type of "image/png" therefore matches the second branch, and "audio/mp3"
            // reduces to "audio" the same way. A type containing "Birthday" is loaded with Glide
            // before either test.
            if (type.contains("Birthday")) {
                Glide.with(context).load(item.mediaPath).into(holder.imageView)

            } else if (type.contains("image/jpg".split("/").dropLastWhile { it.isEmpty() }.toTypedArray()[0])) {

                Glide.with(context).load(item.mediaPath).into(holder.imageView)

            } else if (type.contains("audio/mp3".split("/").dropLastWhile { it.isEmpty() }.toTypedArray()[0])) {
                // API 21 and above gets the vector thumbnail; older versions get the raster
                // drawable.
                if (Build.VERSION.SDK_INT >= 21) {
                    (holder.imageView).setImageResource(R.drawable.vector_audio_thumbnail)
                } else {
                    (holder.imageView).setImageResource(R.drawable.audio_thumbnail)
                }
            } else if (type.contains("application/pdf")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    (holder.imageView).setImageResource(R.drawable.pdf_icon)
                } else {
                    (holder.imageView).setImageResource(R.drawable.pdficon)
                }
            } else {
                // Any type not matched above gets whatever icon IOUtils maps for it.
                var drawable: Int = IOUtils.getFileIcon(item.type)
                (holder.imageView).setImageResource(drawable)
            }
            (holder.fileName).text = item.fileName.replace(" ", "\u00a0")
            // The line above swapped spaces for non-breaking spaces, so the label does not wrap
            // between words. The click handler tests the captured type again, in its own order.
            itemView.setOnClickListener {

                // "application/pdf" reduces to "application", so any type containing it, such as
                // "application/msword", opens through showPdfFile. This test comes before the
                // image and audio test.
                if (type.contains("application/pdf".split("/").dropLastWhile { it.isEmpty() }.toTypedArray()[0])) {
                    showPdfFile(item.mediaPath, item.type)

                } else if (type.contains("image/jpg".split("/").dropLastWhile { it.isEmpty() }
                        .toTypedArray()[0]) || type.contains("audio/mp3".split("/")
                        .dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                ) {
                    // Throws ClassCastException if the adapter was built with a context that is
                    // not a FragmentActivity.
                    val fm = (context as FragmentActivity).supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()

                    // Headers are dropped, so pos is an index among media only. For ["Today", A,
                    // B, "Yesterday", C], tapping C at adapter position 4 gives pos 2 in [A, B,
                    // C].
                    val mediaOnlyList = filteredMediaList.filterIsInstance<MediaDetails>()
                    val pos = mediaOnlyList.indexOf(item)
                    val mediaList = ArrayList(mediaOnlyList)
                    val df = MyDialogFragment(pos, mediaList, loggedInUserId)
                    df.show(ft, "txn_tag")
                } else {
                    showPdfFile(item.mediaPath, item.type)

                }

            }
            // Returns false, so the long press is not reported as consumed.
            itemView.setOnLongClickListener {
                deleteMedia(item)
                false
            }
        }
    }

    /**
     * Shows a one-entry option list, so which == 0 is the delete choice. The file is deleted only
     * if it exists, and the delete result is not checked. The entry is removed from the list
     * either way, so a row whose file is already missing still disappears.
     */
    private fun deleteMedia(item: MediaDetails) {

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.select_an_option))

        val arrayAdapter = ArrayAdapter<String>(
            context, android.R.layout.select_dialog_singlechoice
        )
        arrayAdapter.add(context.getResources().getString(R.string.delete))
        alertDialogBuilder.setAdapter(arrayAdapter, DialogInterface.OnClickListener { dialog, which ->
            if (which == 0) {

                //real path of media
                val path = item.mediaPath

                val fileToSendUpdatedPath = File(path)

                if (fileToSendUpdatedPath.exists()) {
                    fileToSendUpdatedPath.delete()
                }

                removeItem(item)
                notifyDataSetChanged()
            }
        }).show()


    }

    /**
     * The !! makes binding fail at once if the header layout lacks headerText.
     */
    inner class HeaderViewHolder(rootView: View) : ViewHolder(rootView) {

        var rootView: View = rootView
        var headerText: TextView

        init {
            headerText = this.rootView.findViewById<TextView>(R.id.headerText)!!
        }
    }

    /**
     * Both lookups use !!, so a media layout missing either id throws when the holder is created.
     */
    inner class MediaViewHolder(rootView: View) : ViewHolder(rootView) {

        var rootView: View = rootView
        var imageView: ImageView
        var fileName: TextView

        init {
            imageView = this.rootView.findViewById<ImageView>(R.id.imageView)!!
            fileName = this.rootView.findViewById<TextView>(R.id.txtFileName)!!
        }
    }


    /**
     * Opens any local file with ACTION_VIEW, not only PDFs, using the MIME type that
     * IOUtils.getType returns. On N and above the file is exposed through FileProvider under the
     * package name plus ".provider". Read and write access is granted to every package that
     * queryIntentActivities returns, and the intent also carries the read grant flag. Older
     * versions pass a plain file URI. A missing file or the lack of a handling app ends in a
     * toast; any other exception is only printed.
     */
    private fun showPdfFile(mediaPath: String, mimeType: String) {
        val file = File(mediaPath)
        var path: Uri? = null
        try {
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext().getPackageName() + ".provider", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    val resInfoList: List<ResolveInfo> =
                        context.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

                    for (resolveInfo in resInfoList) {
                        val packageName: String = resolveInfo.activityInfo.packageName
                        context.grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(path, IOUtils.getType(mimeType))
                    context.startActivity(intent)
                } else {
                    val path = Uri.fromFile(file)
                    val pdfOpenintent = Intent(Intent.ACTION_VIEW)
                    pdfOpenintent.setDataAndType(path, IOUtils.getType(mimeType))
                    // Only the pre-N path sets FLAG_ACTIVITY_CLEAR_TOP.
                    pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(pdfOpenintent)

                }
            } else {

                val t = Toast.makeText(
                    context,
                    context.resources.getString(R.string.file_not_exists),
                    Toast.LENGTH_SHORT
                );

                t.show()

            }
        } catch (e: ActivityNotFoundException) {

            val t = Toast.makeText(
                context,
                context.resources.getString(R.string.no_application_found), Toast.LENGTH_SHORT
            )
            t.show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts MyPDFViewerActivity with the path under the "net.sf.andpdf.extra.PDFFILENAME" extra;
     * a failure to start is printed, not shown to the user.
     */
    private fun openPdfIntent(path: String) {
        try {
            val intent = Intent(context, MyPDFViewerActivity::class.java)
            intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", path)
            context.startActivity(intent)

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The no-argument primary constructor is the one the fragment framework calls on recreation,
     * which is why the values live only in the arguments.
     */
    class MyDialogFragment() :
        DialogFragment() {

        // The values travel in the arguments, so a fragment that the system recreates with the
        // empty constructor reads them back.
        constructor(position: Int, mediaList: List<MediaDetails>, loggedInUserId: Long) : this() {
            arguments = Bundle().apply {
                putInt("position", position)
                putSerializable("mediaList", ArrayList(mediaList))
                putLong("loggedInUserId", loggedInUserId)
            }
        }

        /**
         * Each access reads the bundle again, and requireArguments throws if the fragment was
         * created without the secondary constructor. position must be a valid index into mediaList
         * whenever the list is not empty.
         */
        private val position: Int get() = requireArguments().getInt("position")
        private val mediaList: List<MediaDetails> get() = requireArguments().getSerializable("mediaList") as List<MediaDetails>
        private val loggedInUserId: Long get() = requireArguments().getLong("loggedInUserId")

        /**
         * Assigned in onCreateView; the click listeners and onCancel dereference it with !!, so
         * they depend on the view having been created first.
         */
        private var adapter: FullScreenImageAdapter? = null

        // whether the audio of the first shown page is started automatically
        private var initiate = false

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Applies the app's ActivityTheme as the dialog style; onStart then stretches the
            // window.
            this.setStyle(DialogFragment.STYLE_NORMAL, R.style.ActivityTheme);
        }

        // this customises the dialog to fill the screen.
        override fun onStart() {
            super.onStart()
            val dialog = dialog
            // dialog is null when the fragment is not being shown as a dialog, so the resize is
            // skipped.
            if (dialog != null) {
                val width = ViewGroup.LayoutParams.MATCH_PARENT
                val height = ViewGroup.LayoutParams.MATCH_PARENT
                dialog.window!!.setLayout(width, height)
            }
        }

        /**
         * Back or an outside touch cancels the dialog, so audio is stopped here. The close buttons
         * stop it themselves because dismiss does not go through onCancel.
         */
        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            adapter!!.resetAudio()
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(
                R.layout.activity_fullscreen_view, container,
                false
            )
            val viewPager = rootView.findViewById<View>(R.id.pager) as ViewPager
            val txtPicNumberTextView = rootView.findViewById<View>(R.id.txtPicNumber) as TextView
            val txtPicName = rootView.findViewById<View>(R.id.txtPicName) as TextView

            // Tapping the page counter closes the viewer, the same as the back button.
            txtPicNumberTextView.setOnClickListener {
                adapter!!.resetAudio()
                dismiss()
            }

            val viewById: ImageButton =
                rootView.findViewById<View>(R.id.btnBack) as ImageButton;
            IOUtils.buttonEffectWhite(rootView.findViewById(R.id.btnBack))
            viewById.setOnClickListener {
                adapter!!.resetAudio()
                dismiss()
            }

            // With an empty list the auto-play flag stays false and nothing is indexed. Otherwise
            // it is set when the selected item's type contains "audio".
            if (mediaList.isNotEmpty()) {
                val type: String = mediaList[position].type

                initiate = type.contains("audio/mp3".split("/").dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0])
                val id = mediaList[position].fileName;
                Logger.logger("item.getMediaDetails().getId()" + id + "=" + mediaList[position].id)
            }

            // The cast holds because the secondary constructor stored an ArrayList.
            adapter = FullScreenImageAdapter(
                activity, mediaList as ArrayList<MediaDetails>, initiate,
                false)
            viewPager.adapter = adapter
            // displaying selected image first
            viewPager.currentItem = position
            // The counter is one-based: position 2 in a list of 5 shows "3/5".
            txtPicNumberTextView.text = "${position + 1}/${mediaList.size}"

            val btnForword: ImageButton = rootView.findViewById<View>(R.id.btnForward) as ImageButton
            val btnshare: ImageButton = rootView.findViewById<View>(R.id.btnShare) as ImageButton
            IOUtils.buttonEffectWhite(rootView.findViewById(R.id.btnForward))
            IOUtils.buttonEffectWhite(rootView.findViewById(R.id.btnShare))

            btnshare.setOnClickListener {
                adapter!!.resetAudio()
                val sharefile = WallResponse()
                sharefile.messageType = mediaList[viewPager.currentItem].type
                sharefile.mediaPath = mediaList[viewPager.currentItem].mediaPath
                if (mediaList[viewPager.currentItem].type.contains(
                        "image",
                        true
                    )
                ) {
                    // A null result means the temp image could not be written; shareImage has
                    // already shown a toast, so the handler just returns.
                    val share = shareImage(
                        context!!,
                        mediaList[viewPager.currentItem].mediaPath,
                    ) ?: return@setOnClickListener
                    (context as Activity).startActivity(
                        Intent.createChooser(
                            share,
                            resources.getString(R.string.share_images)
                        )
                    )
                } else {
                    val photoURI = FileProvider.getUriForFile(
                        context!!,
                        context!!.applicationContext.packageName + ".provider",
                        File(mediaList[viewPager.currentItem].mediaPath))
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "audio/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    (context as Activity).startActivity(
                        Intent.createChooser(
                            shareIntent, resources.getString(R.string.share_sound_file)
                        )
                    )
                }
            }

            // Forwards the current page as a WallResponse under the "forword" extra. Users with
            // role "user" and exactly one child go straight to the contacts list with that child
            // attached. Zero or several children go to child selection, which is started from the
            // fragment with no result code. Any other role goes straight to the contacts list with
            // request code 100.
            btnForword.setOnClickListener {
                adapter!!.resetAudio()

                val sharefile = WallResponse()
                sharefile.messageType = mediaList[viewPager.currentItem].type
                sharefile.mediaPath = mediaList[viewPager.currentItem].mediaPath

                var db: SqliteHelper.DatabaseHandler? = null
                try {
                    db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val childs: ArrayList<Child?> = db!!.getChildrenByParent(loggedInUserId)

                val sp = UserPreferenceManager.forUser(
                    loggedInUserId,
                    context!!
                )

                if (sp.getUserRole() == "user") {
                    if (childs.size == 1) {
                        val intent1 =
                            Intent(context, TagsContactsListActivity::class.java)
                        intent1.putExtra("forword", sharefile as Serializable?)
                        intent1.putExtra("child_details", childs[0] as Serializable)

                        (context as Activity).startActivityForResult(intent1, 100)

                    } else {
                        val intent1 =
                            Intent(context, SelectChildActivity::class.java)
                        intent1.putExtra("forword", sharefile as Serializable?)
                        startActivity(intent1);
                    }

                } else {
                    val intent =
                        Intent(context, TagsContactsListActivity::class.java)
                    intent.putExtra("forword", sharefile as Serializable?)
                    (context as Activity).startActivityForResult(intent, 100)
                }
            }

            // The work runs in onPageScrolled, so it repeats on every scroll callback, with arg0
            // as the leftmost visible page. Names are cut to 15 characters:
            // "family_picnic_photo.jpg" shows "family_picnic_p". Audio is reset on each callback.
            // The forward button is hidden for types containing "application".
            viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
                    txtPicNumberTextView.text = "" + (arg0 + 1) + "/" + mediaList.size

                    Logger.logger("mediaList.get(arg0).getMediaPath()= " + mediaList[arg0].mediaPath)
                    val name = IOUtils.getFileName(mediaList[arg0].mediaPath)
                    val toTruncate = name.substring(0, Math.min(name.length, 15))
                    txtPicName.text = toTruncate

                    adapter!!.resetAudio()

                    val type: String = mediaList[arg0].type
                    if (type.contains("application/pdf".split("/")
                            .dropLastWhile { it.isEmpty() }.toTypedArray()[0])
                    ) {
                        btnForword.visibility = View.INVISIBLE
                    } else {
                        btnForword.visibility = View.VISIBLE
                    }
                    // Fires once: the first callback clears the flag and clicks the audio button
                    // on pager child 0, which auto-plays the page opened from the list.
                    if (initiate) {
                        initiate = false
                        (viewPager.getChildAt(0).findViewById<View>(R.id.btnAudio) as ImageView).performClick()
                    }
                }

                override fun onPageScrollStateChanged(arg0: Int) {}
                override fun onPageSelected(arg0: Int) {}
            })
            return rootView
        }

        /**
         * Writes the bitmap as a full-quality JPEG to a fixed file, "sketchpad.jpg", in a "School
         * Diary/temp" folder on external storage. Any existing copy is deleted first, so each
         * share overwrites the last. The file is passed to BitmapUtils.scanFile. Any exception is
         * printed and turns into a null return.
         */
        private fun savebitmap(context: Context, bmp: Bitmap): File? {
            val extStorageDirectory = Environment.getExternalStorageDirectory().absolutePath
            val storageDir = "$extStorageDirectory/School Diary/temp/"
            val output: OutputStream?
            try {
                var file = File(storageDir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                val filename = "sketchpad.jpg"
                file = File(file, filename)
                if (file.exists()) file.delete()
                output = FileOutputStream(file)
                // Compress into a JPEG image at full quality

                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output)

                output.flush()
                output.close()
                BitmapUtils.scanFile(context, file.absolutePath)
                return file
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Returns null, after a toast, when no image file could be written for sharing.
         */
        fun shareImage(context: Context, filepath: String): Intent? {
            // The bitmap comes from BitmapUtils.drawText and is then written by savebitmap. Below
            // Lollipop the intent gets FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, otherwise
            // FLAG_ACTIVITY_NEW_DOCUMENT. The content URI uses a fixed provider authority, which
            // must match a provider declared by the app.
            val bigImage = BitmapUtils.drawText(context, filepath)
            val file = savebitmap(context, bigImage)
            if (file == null) {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                    Toast.LENGTH_SHORT
                ).show()
                return null
            }
            var intent = Intent(Intent.ACTION_SEND)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            }
            intent.type = "image/*"

            // set the path to the image file
            intent.putExtra(
                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    context, "com.rennonor.npsdiary.provider", file
                )
            )
            return intent
        }

    }
}
