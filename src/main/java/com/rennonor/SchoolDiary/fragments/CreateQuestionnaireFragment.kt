/*
 * Shows a full-screen bottom sheet that collects a questionnaire title and a validity window, then
 * passes them to SelectGradesActivity. The factory methods put the mode, the questionnaire type
 * and, when editing, the existing response into the arguments. onViewCreated reads these back and,
 * when editing, prefills the title and both date labels. Tapping a date field opens a Caldroid
 * calendar and then a time picker, and isValidFrom decides which field receives the chosen moment.
 * Save checks the form, packs the title and both date strings into an intent, starts the activity
 * and dismisses the sheet.
 */
package com.rennonor.SchoolDiary.fragments

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.icu.util.Calendar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.v3.SelectGradesActivity
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.util.DateUtils
import java.text.SimpleDateFormat
import java.util.Date

class CreateQuestionnaireFragment : BottomSheetDialogFragment() {
    /**
     * The mode is stored in the arguments as a Serializable, and on save it decides whether the
     * existing response is sent along.
     */
    enum class Type {
        CREATE,
        EDIT,
    }

    /**
     * Picks the field the next calendar choice fills: true for valid-from and false for
     * valid-till. The click listeners in init set it, and the time-set callback reads it.
     */
    private var isValidFrom = false

    /**
     * Server-format strings sent to SelectGradesActivity. They stay empty until edit prefill or a
     * picked date fills them, and they are sent as they are.
     */
    private var validFrom: String = ""
    private var validTill: String = ""

    companion object {
        /**
         * Only type and questionnaireType go into the arguments, so questionnaireResponse stays
         * uninitialized in create mode and must not be read there.
         */
        fun newInstanceForCreate(questionnaireType: String):CreateQuestionnaireFragment {
            val args = CreateQuestionnaireFragment()
            val bundle = Bundle()
            bundle.putSerializable("type",Type.CREATE)
            bundle.putString("questionnaireType", questionnaireType)
            args.arguments = bundle
            return args
        }

        /**
         * Also carries the existing response, which onViewCreated uses to prefill the form.
         */
        fun newInstanceForEdit(
            questionnaireType: String,
            questionnaireResponse: QuestionnaireResponse,
        ): CreateQuestionnaireFragment{
            val args = CreateQuestionnaireFragment()
            val bundle = Bundle()
            bundle.putSerializable("type",Type.EDIT)
            bundle.putString("questionnaireType", questionnaireType)
            bundle.putSerializable("questionnaireResponse", questionnaireResponse)
            args.arguments = bundle
            return args
        }
    }

    private var questionnaireType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the dialog fragment attaches the view itself.
        return inflater.inflate(R.layout.fragment_creating_mcqs, container, false)
    }

    /**
     * Assigned only in EDIT mode, and read only on the EDIT branch of save.
     */
    private lateinit var questionnaireResponse: QuestionnaireResponse
    /**
     * Set only from the arguments, so the fragment must be built through one of the factories;
     * otherwise save would read it while it is still unset.
     */
    lateinit var type: Type

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            type = it.getSerializable("type") as Type
            questionnaireType = it.getString("questionnaireType") as String
            if (type == Type.EDIT){
                questionnaireResponse = it.getSerializable("questionnaireResponse") as QuestionnaireResponse
                val timeZoneOffset = UserPreferenceManager.forUser(
                    AppRennonor.getLoggedInUserId(),
                    requireContext()).timeZoneOffset
                // Both values are epoch milliseconds.
                val validFrom = questionnaireResponse.validFrom.time
                val validTo = questionnaireResponse.validTill.time
                // Shift the stored times by the user's time zone offset (in minutes)
                run {
                    // The offset is in minutes, so it is multiplied by 60000 to get milliseconds.
                    // For example, an offset of 330 adds 19,800,000 ms, which is 5.5 hours. The !!
                    // throws if no offset is stored.
                    val updatedValidFrom =
                        Date(validFrom + timeZoneOffset!! * 1000 * 60)
                    val updatedValidTill =
                        Date(validTo + timeZoneOffset * 1000 * 60)
                    // "this." targets the fields rather than the local vals of the same name. Here
                    // 'Z' is a quoted literal character, so the text is formatted in the device's
                    // default time zone.
                    this.validFrom = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(updatedValidFrom)
                    this.validTill = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(updatedValidTill)
                    // Uses the same display pattern as the time-set callback, so prefilled and
                    // picked labels look alike.
                    requireView().findViewById<TextView>(R.id.textValidFrom).text =
                        SimpleDateFormat("dd-MMM-yyyy HH:mm aa").format(updatedValidFrom)
                    requireView().findViewById<TextView>(R.id.textValidTill).text =
                        SimpleDateFormat("dd-MMM-yyyy HH:mm aa").format(updatedValidTill)
                }
                requireView().findViewById<TextInputEditText>(R.id.questionnaireTitle).setText(questionnaireResponse.title)
            }
        }
        // Wires the listeners in both modes, after any prefill has happened.
        init()
    }

    private fun init(){
        requireView().findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.saveButton).setOnClickListener {
            // Rejects the form when the title is blank, or when the valid-till label is blank or
            // still shows the select_a_date placeholder.
            if(requireView().findViewById<TextInputEditText>(R.id.questionnaireTitle).text.isNullOrBlank() ||
                    requireView().findViewById<TextView>(R.id.textValidTill).text.isNullOrBlank() ||
                    requireView().findViewById<TextView>(R.id.textValidTill).text == resources.getString(R.string.select_a_date)){
                Toast.makeText(activity,"Please fill all the details.", Toast.LENGTH_SHORT).show()
            }else{
                var intent = Intent(activity, SelectGradesActivity::class.java)
                if(type == Type.EDIT){
                    intent.putExtra("isEdit",true)
                    intent.putExtra("questionnaireResponse",questionnaireResponse)
                    // The key is the text of the R.string.type resource, so the receiving activity
                    // must look it up through the same resource.
                    intent.putExtra(resources.getString(R.string.type),questionnaireType)
                    intent.putExtra("questionnaireTitle", requireView().findViewById<TextInputEditText>(R.id.questionnaireTitle).text.toString())
                    intent.putExtra("questionnaireValidityFrom", validFrom)
                    intent.putExtra("questionnaireValidity", validTill)
                }else{
                    intent = Intent(activity, SelectGradesActivity::class.java)
                    intent.putExtra("isEdit",false)
                    intent.putExtra(resources.getString(R.string.type),questionnaireType)
                    intent.putExtra("questionnaireTitle", requireView().findViewById<TextInputEditText>(R.id.questionnaireTitle).text.toString())
                    intent.putExtra("questionnaireValidityFrom", validFrom)
                    intent.putExtra("questionnaireValidity", validTill)
                }
                // The sheet is dismissed after the launch so it does not stay under the new
                // activity.
                startActivity(intent)
                dismiss()
            }
        }

        // The card and its label both open the calendar. Setting the flag after showCalendar still
        // works because a date can only be picked later, through the listener.
        requireView().findViewById<CardView>(R.id.valiFromDateLayout).setOnClickListener {
            showCalendar()
            isValidFrom = true
        }
        requireView().findViewById<TextView>(R.id.textValidFrom).setOnClickListener {
            showCalendar()
            isValidFrom = true
        }

        requireView().findViewById<CardView>(R.id.valiTillDateLayout).setOnClickListener {
            showCalendar()
            isValidFrom = false
        }
        requireView().findViewById<TextView>(R.id.textValidTill).setOnClickListener {
            showCalendar()
            isValidFrom = false
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, and both MATCH_PARENT dimensions make the sheet
        // fill the screen.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * Replaced on each showCalendar call, so the listener dismisses the most recently shown
     * calendar.
     */
    private lateinit var calendar: CaldroidFragment
    internal val listener = object : CaldroidListener() {
        // Opens a time picker preset to the current hour and minute, with false selecting the
        // 12-hour view.
        override fun onSelectDate(date: Date, view: View) {
            val c = Calendar.getInstance()
            TimePickerDialog(requireContext(), object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                    // Merges the tapped day with the picked time and zeroes the seconds. For
                    // example, picking 14:30 gives 14:30:00 on that day.
                    val cal = Calendar.getInstance()
                    cal.time = date
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    cal.set(Calendar.MINUTE, minute)
                    cal.set(Calendar.SECOND, 0)
                    val simpleDateFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm aa")

                    if(isValidFrom) {
                        requireView().findViewById<TextView>(R.id.textValidFrom).text = simpleDateFormat.format(
                            cal.time
                        )
                        // Switches the label from its placeholder styling to black once a real
                        // value is set.
                        requireView().findViewById<TextView>(R.id.textValidFrom)
                            .setTextColor(Color.parseColor("#000000"))
                        // The picked value is formatted by DateUtils, while edit prefill formats
                        // with an inline pattern.
                        validFrom = DateUtils.getDateInServerFormat(cal.time)
                    }else{
                        requireView().findViewById<TextView>(R.id.textValidTill).text = simpleDateFormat.format(
                            cal.time
                        )
                        requireView().findViewById<TextView>(R.id.textValidTill)
                            .setTextColor(Color.parseColor("#000000"))
                        validTill =  DateUtils.getDateInServerFormat(cal.time)
                    }

                    // The calendar closes only after a time is set, so cancelling the time picker
                    // leaves it open for another choice.
                    calendar.dismiss()
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show()
        }

        // Month changes, long clicks and view creation need no handling; these overrides only
        // satisfy the listener class.
        override fun onChangeMonth(month: Int, year: Int) {
        }

        override fun onLongClickDate(date: Date, view: View) {
        }

        override fun onCaldroidViewCreated() {
        }
    }

    /**
     * Builds a new calendar dialog on each call, titled with the select_a_date string. The !!
     * throws if the fragment is no longer attached to an activity.
     */
    private fun showCalendar() {
        calendar = CaldroidFragment()
        calendar.caldroidListener = listener

        val args = Bundle()
        args.putString(CaldroidFragment.DIALOG_TITLE, resources.getString(R.string.select_a_date))
        calendar.arguments = args
        calendar.show(activity?.supportFragmentManager!!, "CALDROID_DIALOG_FRAGMENT")
    }
}
