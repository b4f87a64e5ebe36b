/*
 * Builds the Home drawer's menu and passes each choice on. An expandable list shows the user's
 * account variants, first from those stored in preferences and then from the server through
 * onDrawerOpen. The menu also offers a change-password dialog, the external links screen and an
 * update check. Every action ends in done(), which notifies a host activity that implements
 * SettingFragmentListener. The adapter is created in onCreateView, so onDrawerOpen must only run
 * once the view exists.
 */
package com.rennonor.SchoolDiary.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.SettingUpActivity
import com.rennonor.SchoolDiary.adapter.HomeUserVariantsAdapter
import com.rennonor.SchoolDiary.async.UserTask
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse
import java.lang.ref.WeakReference

/**
 * The Home drawer: the account in use, whose other accounts open from its list, then change
 * password, the external links and check for an update. The host is told after each choice.
 */
class SettingFragment : Fragment() {

    /**
     * Implemented by the host activity to learn that a menu item was used; a host that does not
     * implement it is not told.
     */
    interface SettingFragmentListener {
        fun itemClicked()
    }

    private lateinit var adapter: HomeUserVariantsAdapter
    /**
     * Read once when the fragment object is constructed and never read again, so every later
     * action uses that id.
     */
    private val loggedInUserId = AppRennonor.getLoggedInUserId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        // The adapter starts with an empty list and is filled at once from the variants stored in
        // preferences, so the list has content before any network reply.
        adapter = HomeUserVariantsAdapter(requireContext(), loggedInUserId, listOf())
        adapter.setVariants(PreferenceManagerKt.getUserVariants(requireContext()))
        val users = view.findViewById<ExpandableListView>(R.id.settingUsers)
        users.setAdapter(adapter)
        // Only child rows are handled, and the child position is used directly as an index into
        // getVariants(); returning true marks the click as consumed.
        users.setOnChildClickListener { _, _, _, childPosition, _ ->
            val variant = adapter.getVariants()[childPosition]
            // Opens the setup screen for the chosen account, passing its id, name, role, institute
            // and image.
            startActivity(SettingUpActivity.getIntent(requireContext(), variant.id, variant.fullName, variant.role, variant.instituteName, variant.imageUrl))
            done()
            true
        }
        view.findViewById<View>(R.id.settingChangePassword).setOnClickListener { changePassword() }
        view.findViewById<View>(R.id.settingExternalLinks).setOnClickListener {
            startActivity(Intent(requireContext(), ExternalLinksActivity::class.java))
            done()
        }
        view.findViewById<View>(R.id.settingCheckUpdate).setOnClickListener {
            // The callback only reports whether an upgrade is needed, and that becomes one of two
            // toasts; done() runs at once, without waiting for the check.
            UserTask.VersionUpgradeTask(requireContext(), CustomListener.VersionUpgradeListener { needsUpgrade ->
                Toast.makeText(context, if (needsUpgrade) R.string.setting_update_available else R.string.setting_up_to_date, Toast.LENGTH_SHORT).show()
            }, loggedInUserId).execute()
            done()
        }
        return view
    }

    /**
     * The accounts are fetched again each time the drawer opens.
     */
    fun onDrawerOpen() {
        val app = requireActivity().application as AppRennonor
        // The context is held weakly, and the result is applied only while the fragment is still
        // attached, so a reply that arrives after removal is dropped. A failed fetch leaves the
        // current list unchanged.
        app.dataTasksComponent.userVariantsTask.fetchVariants(WeakReference(requireContext())) { result ->
            if (result is Result.Ok && isAdded) adapter.setVariants(result.value)
        }
    }

    /**
     * Both fields must be non-empty and equal before anything is sent: "abc" and "abc" is sent,
     * while "abc" and "abd", or two empty fields, give the mismatch toast.
     */
    private fun changePassword() {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        val password = EditText(requireContext())
        val confirm = EditText(requireContext())
        password.setHint(R.string.setting_new_password)
        confirm.setHint(R.string.setting_confirm_password)
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The confirm field copies the first field's masked text type.
        confirm.inputType = password.inputType
        layout.addView(password)
        layout.addView(confirm)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.setting_change_password)
            .setView(layout)
            .setPositiveButton(R.string.setting_change_password) { _, _ ->
                val text = password.text.toString()
                if (text.isEmpty() || text != confirm.text.toString()) {
                    Toast.makeText(context, R.string.setting_passwords_differ, Toast.LENGTH_SHORT).show()
                } else {
                    val app = requireActivity().application as AppRennonor
                    // The reply toast uses the application context because it may arrive after the
                    // dialog and this fragment are gone.
                    app.dataTasksComponent.userVariantsTask.changePassword(WeakReference(requireContext()), loggedInUserId, text) { changed ->
                        Toast.makeText(AppRennonor.getAppContext(), if (changed) R.string.setting_password_changed else R.string.msg_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Runs as soon as the dialog is shown, not after the user confirms, so the host is told
        // before any password is typed.
        done()
    }

    /**
     * The as? cast yields null when the fragment is detached or the activity does not implement
     * the listener, and then nothing is called.
     */
    private fun done() {
        (activity as? SettingFragmentListener)?.itemClicked()
    }
}
