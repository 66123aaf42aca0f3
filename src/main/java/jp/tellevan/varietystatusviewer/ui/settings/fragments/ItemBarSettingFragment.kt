/*
 * Lets the user view and change a bar indicator's settings on a preference screen. initView reads
 * the position from the profile's item model and every other value from the bar model, and fills
 * each preference with its value. It then attaches handlers that send edits to the inherited
 * update methods, most of them keyed by a field name string. The two list choices pass through
 * onPreferenceChange, which turns the selected index into an enum constant, skips unchanged values
 * and refreshes the summary. onReadyDialogShow loads the stored color into a color picker dialog
 * whose key matches one of the three color preferences.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.BarSettingDbModel
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.IndicatorManageType
import jp.tellevan.varietystatusviewer.enums.VerticalHorizonType
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.ItemSettingPreferenceFragment

/**
 * Binds BarSettingDbModel as the setting model type of the generic base fragment.
 */
class ItemBarSettingFragment : ItemSettingPreferenceFragment<BarSettingDbModel>() {
    /**
     * Both summary helpers differ only in which pair of array resources they pass. Callers hand
     * over the enum's value converted to a string, not its ordinal.
     */
    private fun getManageTypeSummary(value: String): String {
        return getDisplayStringByValue(
            R.array.array_item_bar_manageType_displays,
            R.array.array_item_bar_manageType_values,
            value
        )
    }

    private fun getVerticalHorizonTypeSummary(value: String): String {
        return getDisplayStringByValue(
            R.array.array_item_bar_verticalHorizonType_displays,
            R.array.array_item_bar_verticalHorizonType_values,
            value
        )
    }

    /**
     * Shared change handler for the two list preferences, chosen by key. It returns true on every
     * path, so the list preference accepts the new value even when the model is left unchanged.
     * Keys it does not recognize fall through to the final return.
     */
    private fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (preference.key) {
            getString(R.string.KEY_setting_bar_manegeType) -> {
                // The ListPreference supplies its entry value as a string. A non-string value
                // fails this cast, and a non-numeric string makes toInt throw.
                val selectedManageTypeNum = (newValue as String).toInt()
                // The constant is found by its declaration position, so "1" gives the second
                // declared constant. first throws if no constant has that ordinal.
                val manageType =
                    IndicatorManageType.values().first { elem -> elem.ordinal == selectedManageTypeNum }
                // Picking the stored choice again returns early, so updateSettingValue is not
                // called and the summary is left as it is. The !! throws if no current profile or
                // bar model is loaded.
                if (mainActivity.currentProfileSetEntity!!.barSettingDbModel!!.manageType == manageType) {
                    return true
                }

                updateSettingValue("manageType", manageType)
                // The summary is built from the enum's value, not from the selected index string.
                preference.summary = getManageTypeSummary(manageType.value.toString())
                return true
            }

            getString(R.string.KEY_setting_bar_verticalHorizonType) -> {
                // Same steps as the management type branch, applied to the bar orientation.
                val selectedVerticalHorizonTypeNum = (newValue as String).toInt()
                val barVerticalHorizonType =
                    VerticalHorizonType.values()
                        .first { elem -> elem.ordinal == selectedVerticalHorizonTypeNum }
                if (mainActivity.currentProfileSetEntity!!.barSettingDbModel!!.verticalHorizonType == barVerticalHorizonType) {
                    return true
                }

                updateSettingValue("verticalHorizonType", barVerticalHorizonType)
                preference.summary =
                    getVerticalHorizonTypeSummary(barVerticalHorizonType.value.toString())
                return true
            }
        }
        return true
    }

    /**
     * XML resource holding the preference screen this fragment shows.
     */
    override fun getLayoutId(): Int = R.xml.fragment_item_bar_setting

    override fun initView(
        profileSetEntity: ProfileSetEntity,
        settingDbModel: BarSettingDbModel
    ) {
        // 全クラスのプロパティ
        val posTop = findPreference<Preference>(getString(R.string.KEY_setting_bar_posTop)) as NumberSeekPreference
        // Each lookup is cast to its concrete type. A key missing from the layout, or bound to
        // another preference type, makes the cast throw.
        val posLeft =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_posLeft)) as NumberSeekPreference
        // 個別
        val manageType =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_manegeType)) as ListPreference
        val verticalHorizonType =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_verticalHorizonType)) as ListPreference
        val thickness =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_thickness)) as NumberSeekPreference
        val scale = findPreference<Preference>(getString(R.string.KEY_setting_bar_scale)) as NumberSeekPreference
        val color1 =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_color1)) as ColorPickerDialogPreference
        val color2 =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_color2)) as ColorPickerDialogPreference
        val emptyColor =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_emptyColor)) as ColorPickerDialogPreference
        val thresholdPos =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_thresholdPos)) as NumberSeekPreference
        val gradationEffect =
            findPreference<Preference>(getString(R.string.KEY_setting_bar_gradationEffect)) as NumberSeekPreference
        val alpha = findPreference<Preference>(getString(R.string.KEY_setting_bar_alpha)) as NumberSeekPreference

        // Summaries are set from the stored enums before the controls receive their values.
        manageType.summary = getManageTypeSummary(settingDbModel.manageType.value.toString())
        verticalHorizonType.summary =
            getVerticalHorizonTypeSummary(settingDbModel.verticalHorizonType.value.toString())

        // ビューの表示内容更新
        posTop.current = profileSetEntity.itemDbModel.posTop
        // Position values come from the profile's item model, while the remaining values come from
        // the bar model passed in.
        posLeft.current = profileSetEntity.itemDbModel.posLeft
        // The list index here is taken from the enum's value, while onPreferenceChange maps a
        // selection back by ordinal.
        manageType.setValueIndex(settingDbModel.manageType.value)
        verticalHorizonType.setValueIndex(settingDbModel.verticalHorizonType.value)
        thickness.current = settingDbModel.thickness
        scale.current = settingDbModel.scale
        color1.setColor(settingDbModel.color1)
        color2.setColor(settingDbModel.color2)
        emptyColor.setColor(settingDbModel.emptyColor)
        thresholdPos.current = settingDbModel.thresholdPos
        gradationEffect.current = settingDbModel.gradationEffect
        alpha.current = settingDbModel.alpha

        // イベントハンドラー設定
        posTop.setOnNumberSeekPreferenceChanged {
            // Position edits go to their own inherited update methods rather than to
            // updateSettingValue.
            updatePosTopValue(it)
        }
        posLeft.setOnNumberSeekPreferenceChanged {
            updatePosLeftValue(it)
        }
        // List changes go through onPreferenceChange, whose Boolean result becomes the listener's
        // answer.
        manageType.setOnPreferenceChangeListener { preference, newValue ->
            onPreferenceChange(
                preference,
                newValue
            )
        }
        verticalHorizonType.setOnPreferenceChangeListener { preference, newValue ->
            onPreferenceChange(
                preference,
                newValue
            )
        }
        thickness.setOnNumberSeekPreferenceChanged {
            // Seek bar changes pass the new number straight to updateSettingValue under the model
            // field name.
            updateSettingValue("thickness", it)
        }
        scale.setOnNumberSeekPreferenceChanged {
            updateSettingValue("scale", it)
        }
        // The color listener returns updateSettingValue's result, so that result decides whether
        // the preference accepts the new color.
        color1.setOnPreferenceChangeListener { _, newValue ->
            updateSettingValue("color1", newValue)
        }
        color2.setOnPreferenceChangeListener { _, newValue ->
            updateSettingValue("color2", newValue)
        }
        emptyColor.setOnPreferenceChangeListener { _, newValue ->
            updateSettingValue("emptyColor", newValue)
        }
        thresholdPos.setOnNumberSeekPreferenceChanged {
            updateSettingValue("thresholdPos", it)
        }
        gradationEffect.setOnNumberSeekPreferenceChanged {
            updateSettingValue("gradationEffect", it)
        }
        alpha.setOnNumberSeekPreferenceChanged {
            updateSettingValue("alpha", it)
        }
    }

    /**
     * Runs before a preference dialog is shown. The base class setup runs first, so any stored
     * color set below is applied after it.
     */
    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {

        super.onReadyDialogShow(dialogFragment)

        // このダイアログフラグメントで表示されたときに現在の設定値をセットする
        if (dialogFragment is ColorPickerDialog) {
            // The preference key picks which stored color to show. For any other key the dialog
            // keeps what the base class set.
            when (dialogFragment.preference.key) {
                getString(R.string.KEY_setting_bar_color1) -> {
                    // Reads the base fragment's settingDbModel property, not the parameter that
                    // initView received.
                    dialogFragment.setValue(settingDbModel.color1)
                }

                getString(R.string.KEY_setting_bar_color2) -> {
                    dialogFragment.setValue(settingDbModel.color2)
                }

                getString(R.string.KEY_setting_bar_emptyColor) -> {
                    dialogFragment.setValue(settingDbModel.emptyColor)
                }
            }
        }
    }
}
