/*
 * Binds a color-filter settings screen to a ColorFilterSettingDbModel and writes each change back
 * through updateSettingValue. initView loads the model into the preference widgets and attaches
 * listeners; onReadyDialogShow seeds the time-range and color dialogs before they open. A preset
 * list can set color and alpha together. The slider shows the inverse of the stored alpha: the UI
 * value is 1 - alpha, and the stored value is 1 - slider.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.SwitchPreference

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.ColorFilterSettingDbModel
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.entities.TimeFromToData
import jp.tellevan.varietystatusviewer.misc.FloatUtil
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.TimeRangePickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.TimeRangePickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.ItemSettingPreferenceFragment

class ItemColorFilterSettingFragment : ItemSettingPreferenceFragment<ColorFilterSettingDbModel>() {

    /**
     * Builds and shows a one-shot list dialog. Its entries come from the presets display array,
     * and each picked index is mapped to the value array at that same index.
     */
    private fun createPresetListPreferenceDialog() {
        val presetsDisplays = resources.getStringArray(R.array.array_item_color_filter_from_preset_displays)
        val availableValues = resources.getStringArray(R.array.array_item_color_filter_from_preset_values)

        AlertDialog.Builder(context!!).also { builder ->
            builder.setTitle(getString(R.string.setting_color_filter_selectFromPresetTitle))
            builder.setItems(presetsDisplays, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Each entry in the value array must parse as an integer; toInt throws on
                    // anything else. The parsed value then selects a branch in getPresetColor.
                    val info = getPresetColor(availableValues[which].toInt())
                    val colorPref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_color))!! as ColorPickerDialogPreference
                    colorPref.setColor(info.color)
                    val alphaPref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_alpha))!! as NumberSeekPreference
                    // The summary shows the inverted alpha with two decimals. For example, a
                    // preset alpha of 0.85 displays as 0.15.
                    alphaPref.summary = FloatUtil.toString(1F - info.alpha, 2)
                    alphaPref.current = 1F - info.alpha

                    // The raw preset alpha is stored, not the inverted slider value, which matches
                    // the 1 - it conversion in the slider listener.
                    updateSettingValue("color", info.color)
                    updateSettingValue("alpha", info.alpha)
                }
            })
            builder.create().show()
        }
    }

    /**
     * Mutable holder that getPresetColor returns, pairing an ARGB color with its alpha.
     */
    private class ColorWithAlphaInfo {
        var alpha: Float = 0F
        var color: Int = 0
    }

    /**
     * Any preset value outside 0..5 matches no branch and returns the defaults, alpha 0F and color
     * 0.
     */
    private fun  getPresetColor(presetValue: Int): ColorWithAlphaInfo {
        val instance = ColorWithAlphaInfo()
        when (presetValue) {
            0 -> {
                // 薄いピンク
                instance.alpha = 0.95F
                instance.color = 0xFFFF00FF.toInt()
            }
            1 -> {
                instance.alpha = 0.9F
                instance.color = 0xFF42EB79.toInt()
            }
            2 -> {
                // オレンジ(うすい)
                instance.alpha = 0.85F
                instance.color = 0xFFFF8A27.toInt()
            }
            3 -> {
                instance.alpha = 0.80F
                instance.color = 0xFF7000FF.toInt()
            }
            4 -> {
                // 輝黒
                instance.alpha = 0.75F
                instance.color = 0xFF000000.toInt()
            }
            5 -> {
                // 黄色
                instance.alpha = 0.85F
                instance.color = 0xFFFFFF00.toInt()
            }
        }
        return instance
    }

    override fun getLayoutId(): Int {
        return R.xml.fragment_item_color_filter_setting
    }

    override fun initView(profileSetEntity: ProfileSetEntity, settingDbModel: ColorFilterSettingDbModel) {
        val selectPresetPref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_selectFromPreset))!!
        val colorPref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_color))!! as ColorPickerDialogPreference
        val alphaPref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_alpha))!! as NumberSeekPreference
        val isUseTimeRangePref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_useTimeRange))!! as SwitchPreference
        val timeRangePref = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_timeRange))!! as TimeRangePickerDialogPreference

        // Every widget shows the inverse of the stored alpha. A stored alpha of 0.75 becomes a
        // slider value and summary of 0.25.
        alphaPref.summary = FloatUtil.toString(1F - settingDbModel.alpha, 2)
        timeRangePref.summary = TimeFromToData.createFromString(settingDbModel.timeFromTo).toDisplayTimeString()

        colorPref.setColor(settingDbModel.color)
        alphaPref.current = 1F - settingDbModel.alpha
        // The model keeps this flag as an Int, and only 1 counts as on.
        isUseTimeRangePref.isChecked = settingDbModel.isUseTimeRange == 1
        // The time-range picker can only be used while the switch is on. The change listener below
        // keeps this in step with later toggles.
        timeRangePref.isEnabled = isUseTimeRangePref.isChecked

        selectPresetPref.setOnPreferenceClickListener {
            createPresetListPreferenceDialog()

            return@setOnPreferenceClickListener true
        }
        // The lambda's last expression is the updateSettingValue result, so that result decides
        // whether the preference accepts the new value.
        colorPref.setOnPreferenceChangeListener{ preference, newValue ->
            updateSettingValue("color", newValue)
        }
        alphaPref.setOnNumberSeekPreferenceChanged {
            // Converts the slider value back to stored form. A slider value of 0.3 saves alpha
            // 0.7.
            updateSettingValue("alpha", 1F - it)
        }
        isUseTimeRangePref.setOnPreferenceChangeListener { preference, newValue ->
            timeRangePref.isEnabled = newValue as Boolean
            // The picker is enabled or disabled before the save result is known.
            return@setOnPreferenceChangeListener updateSettingValue("isUseTimeRange", newValue)
        }
    }

    /**
     * Seeds each dialog with the model's current value just before it is shown.
     */
    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {
        super.onReadyDialogShow(dialogFragment)

        if (dialogFragment is TimeRangePickerDialog) {
            dialogFragment.also { dialog ->
                dialog.init(TimeFromToData.createFromString(settingDbModel.timeFromTo))

                // After saving, the summary is rebuilt from settingDbModel.timeFromTo, not from
                // the value passed to the callback.
                dialog.onValueChanged = {
                    updateSettingValue("timeFromTo", it.toTimeString())
                    val preference = findPreference<Preference>(getString(R.string.KEY_setting_color_filter_timeRange))!!
                    preference.summary = TimeFromToData.createFromString(settingDbModel.timeFromTo).toDisplayTimeString()
                }
            }
        } else if (dialogFragment is ColorPickerDialog) {
            dialogFragment.also {dialog ->
                val preference = dialog.preference
                // Only the dialog for the filter color key is seeded. A ColorPickerDialog opened
                // for any other key keeps its own initial value.
                if (preference.key == getString(R.string.KEY_setting_color_filter_color)) {
                    dialog.setValue(settingDbModel.color)
                }
            }
        }
    }

}
