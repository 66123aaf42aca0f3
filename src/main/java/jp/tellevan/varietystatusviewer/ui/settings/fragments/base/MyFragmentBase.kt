/*
 * Base preference fragment that inflates the XML from getLayoutId and links the screen to
 * MainActivity. When a preference asks for a dialog, a custom dialog fragment is picked from the
 * preference's class, and subclasses can veto it or configure it once it is created. In
 * onActivityCreated it registers back-press and leave-app callbacks on the activity, which
 * subclasses answer by overriding onBackPressProcessing and onLeaveApp. Helpers map string-array
 * resource values to their display strings or indexes.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments.base

import android.os.Bundle

import androidx.navigation.Navigation
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat

import jp.tellevan.varietystatusviewer.ui.activities.MainActivity
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.AppSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.AppSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.CustomDialogFragmentBase
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.DateTimeFormatSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.DateTimeFormatSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.EditTextExDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.EditTextExDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.FontSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.FontSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.TimeRangePickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.TimeRangePickerDialogPreference

abstract class MyFragmentBase: PreferenceFragmentCompat() {

    lateinit var mainActivity: MainActivity

    protected abstract fun getLayoutId(): Int

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        setPreferencesFromResource(getLayoutId(), rootKey)

        // Also assigned in onActivityCreated, so the field is set whichever of the two callbacks
        // runs first.
        mainActivity = activity as MainActivity
    }

    override fun onDisplayPreferenceDialog(preference: Preference?) {

        // One tag is shared by every custom dialog, so a second tap while any of them is open is
        // ignored.
        if (fragmentManager?.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) return

        // A subclass can block the dialog by returning false. A null preference skips this check.
        preference?.let { if (!onDialogShowing(it.key)) return }

        // Preference types that are not listed map to null and fall back to the standard androidx
        // dialog handling.
        val dialogFragment: CustomDialogFragmentBase? = when(preference) {
            is EditTextExDialogPreference -> EditTextExDialog().newInstance(preference.key)
            is AppSelectDialogPreference -> AppSelectDialog().newInstance(preference.key)
            is FontSelectDialogPreference -> FontSelectDialog().newInstance(preference.key)
            is ColorPickerDialogPreference -> ColorPickerDialog().newInstance(preference.key)
            is DateTimeFormatSelectDialogPreference -> DateTimeFormatSelectDialog().newInstance(preference.key)
            is TimeRangePickerDialogPreference -> TimeRangePickerDialog().newInstance(preference.key)
            else -> null
        }

        if (dialogFragment == null) super.onDisplayPreferenceDialog(preference)
        else {

            // The callback runs after the dialog is created, which gives subclasses the built
            // fragment to adjust before the user sees it.
            dialogFragment.setOnDialogCreatedListener { onReadyDialogShow(dialogFragment) }

            // Preference dialog fragments find their preference through the target fragment, which
            // is this one.
            dialogFragment.setTargetFragment(this, 0)
            // Throws if the fragment is no longer attached to a fragment manager.
            dialogFragment.show(fragmentManager!!, DIALOG_FRAGMENT_TAG)
        }
    }

    protected open fun onDialogShowing(preferenceKey: String): Boolean {

        return true
    }

    protected open fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {}

    protected open fun onBackPressProcessing(): Boolean {
        return true
    }

    protected fun navigate(navigateActionId: Int) {

        // Throws if called while the fragment has no view, for example after onDestroyView.
        Navigation.findNavController(view!!).navigate(navigateActionId)
    }

    protected open fun onLeaveApp() {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        mainActivity = activity as MainActivity

        mainActivity.setOnBackPressProcessing { onBackPressProcessing() }

        mainActivity.setOnLeaveApp { onLeaveApp() }
    }

    /**
     * With values ["a","b"] and displays ["A","B"], the value "b" gives index 1 and returns "B".
     * An unknown "z" gives -1 and falls back to "A". Both arrays are assumed to line up by index.
     */
    protected fun getDisplayStringByValue(displaysId: Int, valuesId: Int, value: String): String {

        val displays = resources.getStringArray(displaysId)

        val values = resources.getStringArray(valuesId)

        val index = values.indexOfFirst { it == value }

        return displays[if (index != -1) index else 0]
    }

    /**
     * Returns -1 when the value is not found, unlike getDisplayStringByValue, which falls back to
     * index 0.
     */
    protected fun getKeyValueIndexByValue(valuesId: Int, value: String): Int {

        val values = resources.getStringArray(valuesId)

        return values.indexOfFirst { it == value }
    }

    companion object {

        private const val DIALOG_FRAGMENT_TAG = "jp.tellevan.varietystatusviewer.CustomPreference"
    }
}
