/*
 * Shows a full-screen bottom sheet of attachment sources and reports the one the user taps.
 * onAttach picks who receives the choice: the parent fragment if it implements Listener, otherwise
 * the hosting context if it does. If neither implements it, taps still close the sheet but report
 * nothing. Each row's click handler passes its Option to that listener and then dismisses the
 * sheet. onDetach clears the listener so the sheet keeps no reference to its host.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennonor.SchoolDiary.R

class AttachmentOptionsFragment : BottomSheetDialogFragment() {

    interface Listener{
        /**
         * The parameter is nullable, though every handler in this class passes a concrete Option.
         */
        fun onOptionSelected(option: Option?)
    }

    enum class Option{
        CAMERA, PDF, GALLERY, AUDIO, OTHER_DOCUMENT, RECORD_AUDIO
    }

    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_atachment_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All six rows report first and dismiss second, so the listener is called while it is
        // still set and before the sheet starts closing.
        requireView().findViewById<RelativeLayout>(R.id.cameraLayout).setOnClickListener {
            listener?.onOptionSelected(Option.CAMERA)
            dismiss()
        }
        requireView().findViewById<RelativeLayout>(R.id.galleryLayout).setOnClickListener {
            listener?.onOptionSelected(Option.GALLERY)
            dismiss()
        }
        requireView().findViewById<RelativeLayout>(R.id.pdfLayout).setOnClickListener {
            listener?.onOptionSelected(Option.PDF)
            dismiss()
        }
        requireView().findViewById<RelativeLayout>(R.id.audioLayout).setOnClickListener {
            listener?.onOptionSelected(Option.AUDIO)
            dismiss()
        }

        requireView().findViewById<RelativeLayout>(R.id.recordAudioLayout).setOnClickListener {
            listener?.onOptionSelected(Option.RECORD_AUDIO)
            dismiss()
        }

        requireView().findViewById<RelativeLayout>(R.id.docLayout).setOnClickListener {
            listener?.onOptionSelected(Option.OTHER_DOCUMENT)
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart because the dialog window exists by then, and MATCH_PARENT in both
        // directions makes the sheet's window fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes precedence over the activity context when both implement
        // Listener.
        if (parentFragment != null && parentFragment is Listener) {
            listener = parentFragment as Listener
        } else if (context is Listener) {
            listener = context
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    companion object {
        fun newInstance(hideMenu: Boolean): AttachmentOptionsFragment {
            return AttachmentOptionsFragment().apply {}
        }
    }
}
