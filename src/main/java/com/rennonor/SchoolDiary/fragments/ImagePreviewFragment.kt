/*
 * Displays media items full-screen in a swipeable ViewPager dialog, starting at a given position.
 * onCreateView builds a FullScreenImageAdapter over the list and wires the back button, the
 * counter tap and the page-change handling. Audio in the adapter is reset on cancel, on either
 * close tap and on every page scroll. The initiate flag lets the first scroll start audio when the
 * opening item is audio.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.FullScreenImageAdapter
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

/**
 * This class use to display full image view of different types like video, audio, document etc.
 */
class ImagePreviewFragment(position: Int, mediaList: List<MediaDetails>) : DialogFragment() {
    private val position: Int
    private val mediaList: List<MediaDetails>
    private var adapter: FullScreenImageAdapter? = null
    /**
     * Set when the starting item is audio. The first page-scroll callback clears it after
     * triggering playback once.
     */
    private var initiate: Boolean = false

    init {
        this.position = position
        this.mediaList = mediaList

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ActivityTheme)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // The dialog is stretched in onStart because its window exists by then.
            dialog.window!!.setLayout(width, height)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        adapter!!.resetAudio()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_fullscreen_view, container, false)

        val viewPager = rootView.findViewById<View>(R.id.pager) as ViewPager
        val txtPicNumber = rootView.findViewById<View>(R.id.txtPicNumber) as TextView
        val lyHeader = rootView.findViewById<View>(R.id.lyHeader) as RelativeLayout

        lyHeader.visibility = View.GONE
        txtPicNumber.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                adapter!!.resetAudio()
                dismiss()
            }
        })

        val btnBack = rootView.findViewById<View>(R.id.btnBack) as ImageButton
        IOUtils.buttonEffectWhite(rootView.findViewById(R.id.btnBack))
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                adapter!!.resetAudio()
                dismiss()
            }
        })

        // Only the part before the slash is compared: splitting "audio/mp3" on "/" gives "audio",
        // so any type containing that text, such as "audio/mpeg", sets initiate. An empty list
        // skips the indexing.
        if (!mediaList.isEmpty()) {
            initiate = mediaList[position].type.contains("audio/mp3".split("/".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()[0])
            Logger.logger("item.getMediaDetails().getId()" + mediaList[position].fileName)
        }

        // The list is cast to ArrayList, so callers must pass an ArrayList or the cast throws.
        adapter = FullScreenImageAdapter(activity, mediaList as ArrayList<MediaDetails>, initiate, true)
        viewPager.setAdapter(adapter)
        viewPager.setCurrentItem(position)
        txtPicNumber.setText(position.toString() + "/" + mediaList.size)

        val btnForword = rootView.findViewById<View>(R.id.btnForward) as ImageButton
        IOUtils.buttonEffectWhite(rootView.findViewById(R.id.btnForward))
        IOUtils.buttonEffectWhite(rootView.findViewById(R.id.btnShare))


        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {
                // This callback fires repeatedly during a swipe, so the counter, audio reset and
                // forward button are refreshed on each step. i is zero-based, so page 0 of 5 shows
                // "1/5".
                txtPicNumber.setText((i + 1).toString() + "/" + mediaList.size)
                adapter!!.resetAudio()

                // Splitting "application/pdf" gives "application", so the forward button is hidden
                // for any type containing that word.
                if (mediaList[i].type
                        .contains("application/pdf".split("/".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[0])
                ) {
                    btnForword.visibility = View.INVISIBLE
                } else {
                    btnForword.visibility = View.VISIBLE
                }

                // Auto-play audio once when the preview was opened on an audio item
                if (initiate) {
                    initiate = false
                    // Starts playback by clicking btnAudio inside the pager's first child view.
                    val btnAudio = viewPager.getChildAt(0).findViewById<View>(R.id.btnAudio) as ImageView
                    btnAudio.performClick()
                }
            }

            override fun onPageSelected(i: Int) {

            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })
        return rootView
    }
}
