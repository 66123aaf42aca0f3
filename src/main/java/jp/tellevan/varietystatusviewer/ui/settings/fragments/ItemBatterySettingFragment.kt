/*
 * Binds the battery item's settings screen to its stored values and sends each edit on to be
 * saved. initView first looks up each preference from the XML layout by its string key. It then
 * fills every control from the profile's item position and the battery setting model, and only
 * after that attaches change listeners, so the initial fill happens before any listener exists.
 * Position edits go to their own update methods, while every other edit goes through
 * updateSettingValue with a field name. Dialog-based preferences are seeded separately in
 * onReadyDialogShow, which reads the model values when a dialog is about to open.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import androidx.preference.DialogPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.SwitchPreference

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.BatterySettingDbModel
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.misc.FontItemFactory
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.FontSelectDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.FontSelectDialogPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.ItemSettingPreferenceFragment

/**
 * The generic argument types the base class's settingDbModel as BatterySettingDbModel, which lets
 * onReadyDialogShow read fontFamily and the color fields without casting.
 */
class ItemBatterySettingFragment : ItemSettingPreferenceFragment<BatterySettingDbModel>() {
    /**
     * The preference keys in this layout must match the KEY_setting_battery_* strings looked up in
     * initView.
     */
    override fun getLayoutId(): Int = R.xml.fragment_item_battery_setting

    override fun initView(profileSetEntity: ProfileSetEntity, settingDbModel: BatterySettingDbModel) {
        // Each lookup is cast to a non-null concrete type, so a key missing from the layout, or
        // bound to a different preference class, throws here instead of failing later.
        val posTopPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_posTop)) as NumberSeekPreference
        val posLeftPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_posLeft)) as NumberSeekPreference
        val isDisplaySymbolPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_isDisplaySymbol)) as SwitchPreference
        val fontSelectPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_battery_fontSelect)) as FontSelectDialogPreference
        val fontSizePreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_fontSize)) as NumberSeekPreference
        val fontColorPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_battery_fontColor)) as ColorPickerDialogPreference
        val fontAlphaPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_fontAlpha)) as NumberSeekPreference
        val isDisplayBgColorPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_battery_isDisplayBgColor)) as SwitchPreference
        val bgCornerRoundPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_battery_bgCornerRound)) as NumberSeekPreference
        val bgColorPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_bgColor)) as ColorPickerDialogPreference
        val bgAlphaPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_bgAlpha)) as NumberSeekPreference
        val bgPaddingPreference = findPreference<Preference>(getString(R.string.KEY_setting_battery_bgPadding)) as NumberSeekPreference
        val thresholdLevel1Preference =
            findPreference<Preference>(getString(R.string.KEY_setting_battery_thresholdLevel1)) as NumberSeekPreference
        val thresholdLevel1FontColorPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_battery_thresholdLevel1FontColor)) as ColorPickerDialogPreference

        //設定値反映
        fontSelectPreference.setSummary(settingDbModel.fontFamily)
        // Position comes from the profile's item model rather than the battery setting model,
        // which supplies every other value below.
        posTopPreference.current = profileSetEntity.itemDbModel.posTop
        posLeftPreference.current = profileSetEntity.itemDbModel.posLeft
        // Flags are stored as integers, and only exactly 1 checks the switch, so 0 or any other
        // value shows it off.
        isDisplaySymbolPreference.isChecked = (settingDbModel.isDisplaySymbol == 1)
        fontSizePreference.current = settingDbModel.fontSize
        fontColorPreference.setColor(settingDbModel.fontColor)
        fontAlphaPreference.current = settingDbModel.fontAlpha
        isDisplayBgColorPreference.isChecked = (settingDbModel.isDisplayBgColor == 1)
        bgCornerRoundPreference.current = settingDbModel.bgCornerRound
        bgPaddingPreference.current = settingDbModel.bgPadding
        bgColorPreference.setColor(settingDbModel.bgColor)
        bgAlphaPreference.current = settingDbModel.bgAlpha
        // thresholdLevel1 is converted to Float before it is assigned to current, unlike the other
        // numeric fields here.
        thresholdLevel1Preference.current = settingDbModel.thresholdLevel1.toFloat()
        thresholdLevel1FontColorPreference.setColor(settingDbModel.thresholdLevel1FontColor)

        //設定値変更通知
        posTopPreference.setOnNumberSeekPreferenceChanged { value -> updatePosTopValue(value) }
        // The seek callback hands over the new value directly, and position changes use dedicated
        // update methods instead of a named field.
        posLeftPreference.setOnNumberSeekPreferenceChanged { value -> updatePosLeftValue(value) }
        // The switch delivers a Boolean, which is mapped to 1 or 0 to match the integer form read
        // above.
        isDisplaySymbolPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            updateSettingValue("isDisplaySymbol", if (newValue as Boolean) 1 else 0)
        }
        fontColorPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            updateSettingValue("fontColor", newValue)
        }
        fontSizePreference.setOnNumberSeekPreferenceChanged { value -> updateSettingValue("fontSize", value) }
        fontAlphaPreference.setOnNumberSeekPreferenceChanged { value -> updateSettingValue("fontAlpha", value) }
        isDisplayBgColorPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            updateSettingValue("isDisplayBgColor", newValue)
        }
        bgCornerRoundPreference.setOnNumberSeekPreferenceChanged { value -> updateSettingValue("bgCornerRound", value) }
        bgPaddingPreference.setOnNumberSeekPreferenceChanged { value -> updateSettingValue("bgPadding", value) }
        bgColorPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            updateSettingValue("bgColor", newValue)
        }
        bgAlphaPreference.setOnNumberSeekPreferenceChanged { value -> updateSettingValue("bgAlpha", value) }
        thresholdLevel1Preference.setOnNumberSeekPreferenceChanged { value -> updateSettingValue("thresholdLevel1", value) }
        thresholdLevel1FontColorPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            updateSettingValue("thresholdLevel1FontColor", newValue)
        }
    }

    /**
     * Runs before a preference dialog appears; super is called first, then the dialog is seeded
     * from settingDbModel as it stands at that moment.
     */
    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {
        super.onReadyDialogShow(dialogFragment)

        if (dialogFragment is FontSelectDialog) {
            // The font list is built for the battery setting type, and the current fontFamily is
            // passed so the dialog can start from the stored choice.
            dialogFragment.init(FontItemFactory.createFontItemList(FontItemFactory.FontItemType.BatterySetting), settingDbModel.fontFamily)
            // A selection yields two strings: the display name becomes the row's summary, while
            // the file name is what gets saved as fontFamily.
            dialogFragment.onSelectedFontChanged = { fontFile: String, fontName: String ->
                val fontPreference: Preference =
                    findPreference<Preference>(getString(R.string.KEY_setting_battery_fontSelect))!!
                fontPreference.summary = fontName
                updateSettingValue("fontFamily", fontFile)
            }
        } else if (dialogFragment is ColorPickerDialog) {
            // All three color preferences open this same dialog class, so the key of the
            // preference that opened it decides which stored color seeds it.
            val preference: DialogPreference = dialogFragment.preference
            val key = preference.key
            // If the key matches none of the three, this fragment does not set a value on the
            // dialog.
            when {
                key == getString(R.string.KEY_setting_battery_fontColor) -> dialogFragment.setValue(settingDbModel.fontColor)
                key == getString(R.string.KEY_setting_battery_bgColor) -> dialogFragment.setValue(settingDbModel.bgColor)
                key == getString(R.string.KEY_setting_battery_thresholdLevel1FontColor) -> dialogFragment.setValue(settingDbModel.thresholdLevel1FontColor)
            }
        }
    }
}
