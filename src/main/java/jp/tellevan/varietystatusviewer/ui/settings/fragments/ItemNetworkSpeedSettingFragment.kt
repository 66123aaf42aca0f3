/*
 * Binds a network speed item's settings screen to its stored model. initView finds each preference
 * by its key string, casts it to its concrete widget type, fills it from the profile's item
 * position and the network speed setting model, and then wires change callbacks. Position changes
 * go to updatePosTopValue and updatePosLeftValue, and the direction list goes through
 * onPreferenceChange. The other widgets pass a field name and the raw new value to
 * updateSettingValue. Before a color picker dialog opens, onReadyDialogShow loads it with the
 * stored font or background color that matches the dialog's preference key.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.SwitchPreference
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.NetworkSpeedSettingDbModel
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.NetworkDirectionType
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialog
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.ItemSettingPreferenceFragment

class ItemNetworkSpeedSettingFragment : ItemSettingPreferenceFragment<NetworkSpeedSettingDbModel>() {

    override fun getLayoutId(): Int = R.xml.fragment_item_network_speed_setting

    override fun initView(
        profileSetEntity: ProfileSetEntity,
        settingDbModel: NetworkSpeedSettingDbModel
    ) {
        // Each lookup is cast with a non-null as, so if a key is missing from the layout or points
        // to a different widget type, initView throws.
        val posTopPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_posTop)) as NumberSeekPreference
        val posLeftPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_posLeft)) as NumberSeekPreference
        val directionTypePreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_directionType)) as ListPreference
        val fontSizePreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_fontSize)) as NumberSeekPreference
        val fontColorPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_fontColor)) as ColorPickerDialogPreference
        val fontAlphaPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_fontAlpha)) as NumberSeekPreference
        val isDisplayBgColorPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_isDisplayBgColor)) as SwitchPreference
        val bgColorPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_bgColor)) as ColorPickerDialogPreference
        val bgAlphaPreference =
            findPreference<Preference>(getString(R.string.KEY_setting_network_speed_bgAlpha)) as NumberSeekPreference

        // The summary is looked up by the stored direction's value, turned into a string, in the
        // parallel display and value arrays.
        directionTypePreference.summary =
            getDirectionTypeSummary(settingDbModel.directionType.value.toString())

        posTopPreference.current = profileSetEntity.itemDbModel.posTop
        posLeftPreference.current = profileSetEntity.itemDbModel.posLeft
        // The enum's value is used directly as the list entry index, so the list order must follow
        // those values.
        directionTypePreference.setValueIndex(settingDbModel.directionType.value)
        fontSizePreference.current = settingDbModel.fontSize
        fontColorPreference.setColor(settingDbModel.fontColor)
        fontAlphaPreference.current = settingDbModel.fontAlpha
        // isDisplayBgColor is stored as an integer flag. Only 1 shows the switch as on, and any
        // other number shows it as off.
        isDisplayBgColorPreference.isChecked = settingDbModel.isDisplayBgColor == 1
        bgColorPreference.setColor(settingDbModel.bgColor)
        bgAlphaPreference.current = settingDbModel.bgAlpha

        posTopPreference.setOnNumberSeekPreferenceChanged { newValue ->
            updatePosTopValue(newValue)
        }
        posLeftPreference.setOnNumberSeekPreferenceChanged { newValue ->
            updatePosLeftValue(newValue)
        }
        // onPreferenceChange returns true on every path, so the list always accepts the user's
        // selection.
        directionTypePreference.setOnPreferenceChangeListener { preference, newValue ->
            onPreferenceChange(
                preference,
                newValue
            )
        }

        // Each remaining widget names its model field with a string literal and hands the
        // untouched new value to updateSettingValue.
        fontColorPreference.setOnPreferenceChangeListener { _, newValue ->
            updateSettingValue("fontColor", newValue)
        }
        fontSizePreference.setOnNumberSeekPreferenceChanged { newValue ->
            updateSettingValue("fontSize", newValue)
        }
        fontAlphaPreference.setOnNumberSeekPreferenceChanged { newValue ->
            updateSettingValue("fontAlpha", newValue)
        }
        isDisplayBgColorPreference.setOnPreferenceChangeListener { _, newValue ->
            updateSettingValue("isDisplayBgColor", newValue)
        }
        bgColorPreference.setOnPreferenceChangeListener { _, newValue ->
            updateSettingValue("bgColor", newValue)
        }
        bgAlphaPreference.setOnNumberSeekPreferenceChanged { newValue ->
            updateSettingValue("bgAlpha", newValue)
        }
    }

    private fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        when {
            preference.key == getString(R.string.KEY_setting_network_speed_directionType) -> {
                // The selected list value is matched against the enum ordinal
                val intValue = (newValue as String).toInt()
                val changedDirectionType =
                    NetworkDirectionType.values().first { it.ordinal == intValue }

                // Both !! operators throw if there is no current profile or if the profile has no
                // network speed model.
                val currentProfileSetEntity = mainActivity.currentProfileSetEntity!!
                val networkSpeedSettingDbModel = currentProfileSetEntity.networkSpeedSettingDbModel!!

                // Choosing the direction that is already stored returns early, so no update runs
                // and the summary is not rebuilt.
                if (networkSpeedSettingDbModel.directionType == changedDirectionType) {
                    return true
                }

                updateSettingValue("directionType", changedDirectionType)
                // The summary is rebuilt only after the new direction has been passed to
                // updateSettingValue.
                preference.summary = getDirectionTypeSummary(changedDirectionType.value.toString())
            }
        }

        return true
    }

    /**
     * The display array, the value array and innerValue are handed to the inherited
     * getDisplayStringByValue.
     */
    private fun getDirectionTypeSummary(innerValue: String) = getDisplayStringByValue(
        R.array.array_item_network_speed_direction_displays,
        R.array.array_item_network_speed_direction_values,
        innerValue
    )

    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {
        super.onReadyDialogShow(dialogFragment)

        when (dialogFragment) {
            is ColorPickerDialog -> {
                // Only color picker dialogs get extra setup here. Every other dialog type gets
                // just the base class behavior.
                val preference = dialogFragment.preference
                when (preference.key) {
                    getString(R.string.KEY_setting_network_speed_fontColor) -> {
                        // The color is read from the settingDbModel property at the moment the
                        // dialog opens, so the picker starts from the stored color and not from
                        // the widget's own state.
                        dialogFragment.setValue(settingDbModel.fontColor)
                    }
                    getString(R.string.KEY_setting_network_speed_bgColor) -> {
                        dialogFragment.setValue(settingDbModel.bgColor)
                    }
                }
            }
        }
    }
}
