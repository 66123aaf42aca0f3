/*
 * Connects the date/time item's settings screen to its stored DateTimeSettingDbModel and to the
 * position fields of the profile's item model. initView looks up each preference by its
 * string-resource key and copies the stored values into it. It then registers listeners that pass
 * each change to updatePosTopValue, updatePosLeftValue or updateSettingValue along with a field
 * name. onReadyDialogShow runs when a preference dialog is about to open. It fills the dialog from
 * settingDbModel and sets callbacks that update both the preference's summary and the stored
 * setting.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.SwitchPreference

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.DateTimeSettingDbModel
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.misc.FontItemFactory
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.DateTimeFormatSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.DateTimeFormatSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.FontSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.FontSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.ItemSettingPreferenceFragment

class ItemDateTimeSettingFragment : ItemSettingPreferenceFragment<DateTimeSettingDbModel>() {
    /**
     * The preferences in this XML resource must use the KEY_setting_datetime_* keys with matching
     * types. Every lookup in initView is force-cast with `as`, so a missing or differently typed
     * preference throws.
     */
    override fun getLayoutId(): Int {
        return R.xml.fragment_item_datetime_setting
    }

    override fun initView(profileSetEntity: ProfileSetEntity, settingDbModel: DateTimeSettingDbModel) {
        // The lookups return Preference? and `as` casts each one to its concrete type. A null
        // result fails here, before any value is loaded.
        val prefDateTimePosTop =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_posTop)) as NumberSeekPreference
        val prefDateTimePosLeft =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_posLeft)) as NumberSeekPreference

        val prefDateTimeDateFormat =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_dateFormatSelect)) as DateTimeFormatSelectDialogPreference
        val prefDateTimeFont =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_fontSelect)) as FontSelectDialogPreference
        val prefDateTimeFontSize =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_fontSize)) as NumberSeekPreference
        val prefDateTimeFontColor =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_fontColor)) as ColorPickerDialogPreference
        val prefDateTimeFontAlpha =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_fontAlpha)) as NumberSeekPreference
        val prefDateTimeIsDisplayBgColor =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_isDisplayBgColor)) as SwitchPreference
        val prefDateTimeBgCornerRound =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_bgCornerRound)) as NumberSeekPreference
        val prefDateTimeBgColor =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_bgColor)) as ColorPickerDialogPreference
        val prefDateTimeBgAlpha =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_bgAlpha)) as NumberSeekPreference
        val prefDateTimeBgPadding =
            findPreference<Preference>(getString(R.string.KEY_setting_datetime_bgPadding)) as NumberSeekPreference

        // Both summaries show the raw stored strings: the font family as stored and the format
        // pattern, not formatted text.
        prefDateTimeFont.summary = settingDbModel.fontFamily
        prefDateTimeDateFormat.summary = settingDbModel.format
        // The position values come from profileSetEntity.itemDbModel, not settingDbModel. That is
        // why their listeners below call their own update methods.
        prefDateTimePosTop.current = profileSetEntity.itemDbModel.posTop
        prefDateTimePosLeft.current = profileSetEntity.itemDbModel.posLeft
        prefDateTimeFontSize.current = settingDbModel.fontSize
        prefDateTimeFontColor.setColor(settingDbModel.fontColor)
        prefDateTimeFontAlpha.current = settingDbModel.fontAlpha
        // The flag is stored as an Int. Only 1 checks the switch; 0 or any other value leaves it
        // unchecked.
        prefDateTimeIsDisplayBgColor.isChecked = settingDbModel.isDisplayBgColor == 1
        prefDateTimeBgCornerRound.current = settingDbModel.bgCornerRound
        prefDateTimeBgPadding.current = settingDbModel.bgPadding
        prefDateTimeBgColor.setColor(settingDbModel.bgColor)
        prefDateTimeBgAlpha.current = settingDbModel.bgAlpha

        prefDateTimePosTop.setOnNumberSeekPreferenceChanged { newVal ->
            updatePosTopValue(newVal)
        }

        prefDateTimePosLeft.setOnNumberSeekPreferenceChanged { newVal ->
            updatePosLeftValue(newVal)
        }

        // Whatever updateSettingValue returns becomes the change listener's Boolean. True lets the
        // preference accept the new value, and false rejects it.
        prefDateTimeFontColor.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newVal ->
                updateSettingValue("fontColor", newVal)
            }
        // Number-seek changes send the new number straight to updateSettingValue under the field
        // name given as a string.
        prefDateTimeFontSize.setOnNumberSeekPreferenceChanged { newVal ->
            updateSettingValue("fontSize", newVal)
        }
        prefDateTimeFontAlpha.setOnNumberSeekPreferenceChanged { newVal ->
            updateSettingValue("fontAlpha", newVal)
        }


        // For a SwitchPreference, newVal is the new Boolean state. It is passed on without
        // converting it to the 1 or 0 form read in initView.
        prefDateTimeIsDisplayBgColor.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newVal ->
                updateSettingValue("isDisplayBgColor", newVal)
            }
        prefDateTimeBgCornerRound.setOnNumberSeekPreferenceChanged { newVal ->
            updateSettingValue("bgCornerRound", newVal)
        }
        prefDateTimeBgPadding.setOnNumberSeekPreferenceChanged { newVal ->
            updateSettingValue("bgPadding", newVal)
        }
        prefDateTimeBgColor.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newVal ->
                updateSettingValue("bgColor", newVal)
            }
        prefDateTimeBgAlpha.setOnNumberSeekPreferenceChanged { newVal ->
            updateSettingValue("bgAlpha", newVal)
        }
    }

    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {
        // The base class handles the dialog first, before it is filled with date/time-specific
        // values.
        super.onReadyDialogShow(dialogFragment)
        when (dialogFragment) {
            is FontSelectDialog -> {
                // Sample text for the font list is the current time in the configured format
                val sampleText = try {
                    // SimpleDateFormat throws if the stored pattern is invalid. The catch then
                    // falls back to an empty sample, so the font list still opens.
                    val sdf = SimpleDateFormat(
                        settingDbModel.format,
                        Locale.getDefault()
                    )
                    sdf.format(Date(System.currentTimeMillis()))
                } catch (e: Exception) {
                    ""
                }

                // The font list is built with the sample text, and the stored fontFamily is passed
                // alongside it.
                dialogFragment.init(
                    FontItemFactory.createFontItemList(
                        FontItemFactory.FontItemType.DateTimeSetting,
                        sampleText
                    ), settingDbModel.fontFamily
                )

                // The callback shows fontName as the summary but stores fontFile. After the screen
                // is rebuilt, initView shows the stored fontFamily value in the summary instead.
                dialogFragment.onSelectedFontChanged = { fontFile, fontName ->
                    findPreference<Preference>(getString(R.string.KEY_setting_datetime_fontSelect))!!.summary =
                        fontName

                    updateSettingValue("fontFamily", fontFile)
                }
            }
            is ColorPickerDialog -> {
                val preference = dialogFragment.preference
                // Both color preferences open a ColorPickerDialog, so the key decides which stored
                // color to load. Any other key leaves the dialog without a value.
                when (preference.key) {
                    getString(R.string.KEY_setting_datetime_fontColor) -> {
                        dialogFragment.setValue(settingDbModel.fontColor)
                    }
                    getString(R.string.KEY_setting_datetime_bgColor) -> {
                        dialogFragment.setValue(settingDbModel.bgColor)
                    }
                    else -> {}
                }
            }
            is DateTimeFormatSelectDialog -> {
                // The dialog starts from the stored pattern. Each new value becomes both the
                // summary text and the stored format, which the font dialog's sample then uses.
                dialogFragment.init(settingDbModel.format)
                dialogFragment.onValueChanged = { newValue ->
                    findPreference<Preference>(getString(R.string.KEY_setting_datetime_dateFormatSelect))!!.summary =
                        newValue

                    updateSettingValue("format", newValue)
                }
            }
            else -> {}
        }
    }
}
