/*
 * Shows a list of daycare photos, loading each one from a saved copy on external storage when it
 * exists and otherwise from its URL. On each bind, the file name is taken from the last path
 * segment of the media URL and looked up in the app's images folder under `root`. If the file is
 * missing, `loadImage` downloads it through Picasso and saves it with `loadAndSaveFromPicasso`.
 * Its callback then records the media with `MediaTask` for `loggedInUserId`. Because
 * `getNewFileName` produces both the lookup name and the save name, a later bind of the same photo
 * can find the saved copy.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.loadAndSaveFromPicasso
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.tasks.MediaTask
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.util.ArrayList

class DaycarePhotosPreviewAdapter(
    private val context: Context,
    private val loggedInUserId: Long,
    private val mediaList: ArrayList<DaycareMediaRequest>
) : RecyclerView.Adapter<DaycarePhotosPreviewAdapter.Holder>() {

    /**
     * Read once when the adapter is built, and every local path below is built from it.
     */
    private val root = Environment.getExternalStorageDirectory().path
    /**
     * One `MediaTask` serves every download callback that this adapter starts.
     */
    private val mediaTask = MediaTask()
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.daycare_photos_preview_adapter, null, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        Logger.logger("mediaList = "+mediaList.size)
        Logger.logger("mediaName = "+mediaList[position].fileName)
        Logger.logger("mediaURL = "+mediaList[position].url)
        if(mediaList.size > 0) {
            loadImageFromLocal(mediaList,holder.imageView,position)
        }
    }

    private fun loadImageFromLocal(mediaList: java.util.ArrayList<DaycareMediaRequest>, imageView: ImageView, position: Int) {
        val media = mediaList[position]
        // For a URL ending in "/photos/pic.jpg", this checks root + "/School Diary/Media/School
        // Diary Images/pic.jpg".
        val tempFile = File(
            root + "/School Diary/Media/School Diary Images/" + media
                .getNewFileName()
        )
        if (tempFile.exists()) {
            BitmapUtils.scanFile(context, root + "/School Diary/Media/School Diary Images/" + media.fileName)
            // The photo icon shows while Picasso decodes the saved file into the view.
            Picasso.get().load(tempFile)
                .placeholder(R.drawable.photo_icon).into(imageView)

        }else {
            // No saved copy exists, so the image comes from the network and is saved as it loads.
            loadImage(loggedInUserId, media, imageView)
        }

    }

    /**
     * `File(url).name` keeps only the text after the last '/', so a URL ending "/photos/pic.jpg"
     * gives "pic.jpg".
     */
    private fun DaycareMediaRequest.getNewFileName(): String {
        var file = File(this.url);
        Logger.logger("Url_name = "+file.name)
        return file.name
    }

    private fun loadImage(forUserId:Long,media: DaycareMediaRequest, imageView:ImageView){
        Logger.logger("load_media_url = "+media.url)
        val creator = Picasso.get().load(media.url).placeholder(R.drawable.photo_icon)
        // The save uses the same derived name that `loadImageFromLocal` checks; the callback
        // ignores both its arguments and stores the media under "fieldEntryAttachment".
        imageView.loadAndSaveFromPicasso(
            creator,
            media.getNewFileName(),
            media.mimeType
        ) { _, _ ->
            mediaTask.addDaycarePhotosInStaticMedia(forUserId, "fieldEntryAttachment", media)
        }
    }

    /**
     * Holds only the `ImageView` found once per inflated row.
     */
    inner class Holder(view:View):RecyclerView.ViewHolder(view)
    {
        var imageView: ImageView = view.findViewById(R.id.imageView)
    }
}
