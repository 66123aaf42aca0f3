/*
 * Shows and edits one profile's item settings: its display condition, orientation, item type and
 * target apps. Values are read from and written back to the activity's current profile set entity.
 * initView copies the stored values into each preference's summary and selected index and wires
 * the listeners. onPreferenceChange turns the picked string into an enum, refreshes the summary
 * and saves. onReadyDialogShow seeds the app picker and saves each change it reports, and the
 * detail entry opens a screen for the current item type and starts its demo. Most paths
 * force-unwrap currentProfileSetEntity and throw if it is null.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.enums.DisplayConditionType
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.enums.OrientationType
import jp.tellevan.varietystatusviewer.misc.AppListHelper
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.AppSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.AppSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.MyFragmentBase

class ItemSelectFragment : MyFragmentBase()
{
    private var _appListHelper: AppListHelper? = null
    /**
     * Created on first access from the activity's package manager and then reused, so the helper
     * is not rebuilt each time a summary is computed.
     */
    private val appListHelper: AppListHelper
        get()
        {
            if (_appListHelper == null)
            {
                _appListHelper =
                    AppListHelper(mainActivity.packageManager)
            }
            return _appListHelper!!
        }

    /**
     * Each of these three summary helpers passes a matched pair of display and value arrays plus
     * the stored value, as a string, to getDisplayStringByValue.
     */
    private fun getDisplayConditionSummary(innerValue: String):String=getDisplayStringByValue(
        R.array.array_item_selector_condition_displays,
        R.array.array_item_selector_condition_values,
        innerValue
    )

    private fun getItemSelectSummary(innerValue: String):String=getDisplayStringByValue(
        R.array.array_item_selector_item_displays,
        R.array.array_item_selector_item_values,
        innerValue
    )

    private fun getOrientationSummary(innerValue: String):String=getDisplayStringByValue(
        R.array.array_item_selector_orientation_displays,
        R.array.array_item_selector_orientation_values,
        innerValue
    )

    /**
     * A null or empty list gives the "none selected" text and one package gives that app's label.
     * With more packages, the first label is followed by the multi-select text formatted with the
     * remaining count, so three packages show the first app's label plus the text formatted with
     * 2.
     */
    private fun getTargetAppsSummary(array:ArrayList<String>?):String=when{
        (array == null)||(array.size == 0)->{
            resources.getString(R.string.item_selector_targetAppNonSelectSummary)
        }
        array.size == 1 ->{
            appListHelper.getAppLabelNameByPackageName(mainActivity.packageManager,array[0])
        }
        else->{
            val appName = appListHelper.getAppLabelNameByPackageName(mainActivity.packageManager,array[0])
            appName +
                    " " + String.format(resources.getString(R.string.item_selector_targetAppMultiSelectSummary),array.size-1)
        }
    }

    private fun initView(){
        val currentProfileSetEntity = mainActivity.currentProfileSetEntity!!

        val prefSelectCondition =
            findPreference<ListPreference>(getString(R.string.KEY_setting_select_condition))!!
        val prefTargetApps =
            findPreference<AppSelectDialogPreference>(getString(R.string.KEY_setting_select_targetApps))!!
        val prefOrientation =
            findPreference<ListPreference>(getString(R.string.KEY_setting_select_orientation))!!
        val prefItemType =
            findPreference<ListPreference>(getString(R.string.KEY_setting_select_itemType))!!
        val prefItemDetailSetting =
            findPreference<Preference>(getString(R.string.KEY_setting_select_detailSetting))!!

        prefSelectCondition.summary =
            getDisplayConditionSummary(currentProfileSetEntity.profileDbModel.displayConditionType.value.toString())
        prefOrientation.summary =
            getOrientationSummary(currentProfileSetEntity.profileDbModel.orientationType.value.toString())
        prefTargetApps.summary =
            getTargetAppsSummary(currentProfileSetEntity.profileDbModel.targetAppArray)
        prefItemType.summary =
            getItemSelectSummary(currentProfileSetEntity.itemDbModel.itemType.value.toString())

        // The target-app entry is editable only when the condition is not Always;
        // onPreferenceChange applies the same rule when the condition changes.
        prefTargetApps.isEnabled = (currentProfileSetEntity.profileDbModel.displayConditionType.value != DisplayConditionType.Always.value)

        // The enum value is used directly as the index into each list's entries, while
        // onPreferenceChange matches the chosen string against the enum ordinal. Both therefore
        // assume that value, ordinal and array position are the same number.
        prefSelectCondition.setValueIndex(currentProfileSetEntity.profileDbModel.displayConditionType.value)
        prefOrientation.setValueIndex(currentProfileSetEntity.profileDbModel.orientationType.value)
        prefItemType.setValueIndex(currentProfileSetEntity.itemDbModel.itemType.value)

        // All three lists share one handler, which picks its branch by the preference key.
        prefSelectCondition.setOnPreferenceChangeListener { preference, newValue ->
            onPreferenceChange(preference, newValue)
        }
        prefOrientation.setOnPreferenceChangeListener { preference, newValue ->
            onPreferenceChange(preference, newValue)
        }
        prefItemType.setOnPreferenceChangeListener { preference, newValue ->
            onPreferenceChange(preference, newValue)
        }
        prefItemDetailSetting.setOnPreferenceClickListener { preference -> onPreferenceClick(preference) }

        mainActivity.setSubTitle(resources.getString(R.string.setting_sub_title_itemSelect))
        mainActivity.setSettingTitleVisible(true)
        mainActivity.setSettingTitle(
            String.format(
                resources.getString(R.string.item_selector_settingProfileInfoMsg),
                currentProfileSetEntity.profileDbModel.name
            )
        )
    }

    override fun getLayoutId(): Int {
        return R.xml.fragment_item_select_setting
    }

    /**
     * Any running demo is stopped before the screen is built; onPreferenceClick starts a new one
     * when leaving for a detail screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity.stopDemo()

        // UIを初期化
        initView()
    }

    /**
     * The cast assumes the only dialog this screen opens is the app picker; any other dialog type
     * would throw ClassCastException.
     */
    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {
        super.onReadyDialogShow(dialogFragment)
        //AppSelectDialog初期化
        val dialog = dialogFragment as AppSelectDialog
        val currentSetting = mainActivity.currentProfileSetEntity!!

        val targetAppNames = currentSetting.profileDbModel.targetAppArray

        // A profile with no stored list starts the picker with an empty selection rather than
        // null.
        dialog.init(appListHelper,targetAppNames ?: arrayListOf())

        // Every reported change updates the summary and saves the profile at once, so nothing
        // waits for the fragment to close.
        dialog.onValueChanged = { array->
            val targetAppsPref = findPreference<Preference>(getString(R.string.KEY_setting_select_targetApps))!!
            targetAppsPref.summary = getTargetAppsSummary(array)

            mainActivity.currentProfileSetEntity!!.profileDbModel.setTargetAppsByArray(array)
            mainActivity.currentProfileSetEntity!!.saveProfilesDbModel()
        }
    }

    /**
     * Reads this app's usage-stats app-op for its own uid. On Android Q and later the unsafe
     * variant is used because checkOpNoThrow is deprecated there. Only MODE_ALLOWED counts as
     * granted, so MODE_DEFAULT or MODE_IGNORED returns false.
     */
    private fun isUsageStatsAllowed(): Boolean {
        val aom = mainActivity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            aom.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mainActivity.packageName)
        } else {
            aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mainActivity.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Always returns true, so the list keeps the new value. A key not matched below is accepted
     * without being saved.
     */
    private fun onPreferenceChange(preference: Preference, newValue: Any): Boolean
    {
        val currentSetting = mainActivity.currentProfileSetEntity!!

        val prefKey = preference.key

        when(prefKey)
        {
            getString(R.string.KEY_setting_select_condition) -> {
                // The new value arrives as a string index: "1" selects the constant with ordinal
                // 1. A value with no matching ordinal makes first throw NoSuchElementException.
                val displayConditionType =
                    DisplayConditionType.values().first { e -> e.ordinal == (newValue as String).toInt() }

                val prefTargetApps =
                    findPreference<Preference>(getString(R.string.KEY_setting_select_targetApps))!!
                prefTargetApps.isEnabled = (displayConditionType != DisplayConditionType.Always)
                preference.summary = getDisplayConditionSummary(displayConditionType.value.toString())
                currentSetting.profileDbModel.displayConditionType = displayConditionType
                currentSetting.saveProfilesDbModel()

                // The usage-access check runs after the new condition is saved and whichever
                // condition was picked, so the change stays even if the user dismisses the prompt.
                // OK only opens the system usage-access settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val isValid = isUsageStatsAllowed()
                    if (!isValid) {
                        AlertDialog.Builder(activity!!)
                            .setTitle(R.string.dialog_title_confirm)
                            .setMessage(R.string.usage_access_settings_invalid_prompt)
                            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                            }.show()
                    }
                }

                return true
            }
            getString(R.string.KEY_setting_select_orientation) -> {
                val orientationType =
                    OrientationType.values().first { e -> e.ordinal == (newValue as String).toInt() }
                preference.summary = getOrientationSummary(orientationType.value.toString())
                mainActivity.currentProfileSetEntity!!.profileDbModel.orientationType = orientationType
                mainActivity.currentProfileSetEntity!!.saveProfilesDbModel()
                return true
            }
            getString(R.string.KEY_setting_select_itemType) -> {
                val itemTypeStr = newValue as String
                val itemType = ItemType.values().first { e -> e.ordinal == itemTypeStr.toInt() }
                // Picking the current item type again returns early, so
                // changeCurrentSettingDbModel is not called and the summary is left alone.
                if(mainActivity.currentProfileSetEntity!!.itemDbModel.itemType == itemType){
                    return true
                }
                // The summary comes from the raw string, not from itemType.value, which again
                // assumes the ordinal and the value match.
                mainActivity.currentProfileSetEntity!!.changeCurrentSettingDbModel(itemType)
                preference.summary =
                    getItemSelectSummary(itemTypeStr)
                return true
            }
        }
        return true
    }

    /**
     * Only the detail-setting key acts. Its handler always returns true, so the click counts as
     * handled either way.
     */
    private fun onPreferenceClick(preference: Preference):Boolean{
        if (preference.key == getString(R.string.KEY_setting_select_detailSetting))
        {
            val currentSetting = mainActivity.currentProfileSetEntity!!
            // Each item type has its own navigation action. A type outside these five navigates
            // nowhere, yet the demo below still starts and the subtitle still changes.
            when (currentSetting.itemDbModel.itemType)
            {
                ItemType.DateTime -> {
                    navigate(R.id.action_ItemSelectFragment_to_ItemDateTimeSettingFragment)
                }
                ItemType.Battery -> {
                    navigate(R.id.action_ItemSelectFragment_to_ItemBatterySettingFragment)
                }
                ItemType.NetworkSpeed -> {
                    navigate(R.id.action_ItemSelectFragment_to_ItemNetworkSpeedSettingFragment)
                }
                ItemType.Bar -> {
                    navigate(R.id.action_ItemSelectFragment_to_ItemBarSettingFragment)
                }
                ItemType.ColorFilter -> {
                    navigate(R.id.action_ItemSelectFragment_to_ItemColorFilterSettingFragment)
                }
                else -> {
                }
            }
            mainActivity.doStartCurrentSettingDemo()
            // The subtitle becomes the detail prefix followed by the item type's display label,
            // looked up the same way as the item-type summary.
            mainActivity.setSubTitle(resources.getString(R.string.setting_sub_title_detailSettingPrefix)+getItemSelectSummary(mainActivity.currentProfileSetEntity!!.itemDbModel.itemType.value.toString()))
        }
        return true
    }
}
