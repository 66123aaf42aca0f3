/*
 * End-to-end tests of each item's detail settings screen, driven through ItemScreen.
 * ItemScreen.open starts MainActivity, adds a profile, makes it current, goes to item select,
 * picks the item type and opens its detail screen. Its methods then find preferences and their
 * rows in the current nav host fragment, tap step buttons, fill and confirm custom dialogs, and
 * read the overlay preview from the shadow window manager. Each test makes edits and checks the
 * preview or summaries along the way. It then calls back() and reloads the profile set to check
 * what was stored.
 */
package jp.tellevan.varietystatusviewer

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.Point
import android.view.View
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import jp.tellevan.varietystatusviewer.R.id.numberSeekPrefStepNextButton as NEXT
import jp.tellevan.varietystatusviewer.R.id.numberSeekPrefStepPrevButton as PREV
import jp.tellevan.varietystatusviewer.R.string as K
import jp.tellevan.varietystatusviewer.TestApp.idle
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.IndicatorManageType
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.enums.NetworkDirectionType
import jp.tellevan.varietystatusviewer.enums.VerticalHorizonType
import jp.tellevan.varietystatusviewer.ui.activities.MainActivity
import jp.tellevan.varietystatusviewer.ui.customviews.DrawTextView
import jp.tellevan.varietystatusviewer.ui.customviews.IndicatorView
import jp.tellevan.varietystatusviewer.ui.customviews.NetworkSpeedView
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.CustomDialogFragmentBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A user on an item's detail screen: reached from the profile list through the item type list. */
internal class ItemScreen(val activity: MainActivity, private val profileId: Int) {
    /**
     * The screen the nav host currently shows; the cast fails if it is not a preference screen.
     */
    val fragment get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat

    /**
     * Looks up a preference by its string key resource; the !! fails the test if the screen lacks
     * it.
     */
    fun <T : Preference> pref(key: Int): T = fragment.findPreference<T>(activity.getString(key))!!

    /**
     * The RecyclerView binds only rows near the visible area, so the row is scrolled to and laid
     * out before its view holder is read. The !! fails if it still has none.
     */
    fun row(key: Int): View {
        val list = fragment.listView
        val pos = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(activity.getString(key))
        list.scrollToPosition(pos)
        idle()
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Taps a view inside a preference row, such as a step button, idling after each tap so every
     * step is applied before the next.
     */
    fun click(key: Int, viewId: Int, times: Int = 1) = repeat(times) { row(key).findViewById<View>(viewId).performClick(); idle() }

    /**
     * Custom preference dialogs are added under one fixed tag in the parent fragment manager,
     * where they are found after the click.
     */
    fun openDialog(key: Int): CustomDialogFragmentBase {
        pref<Preference>(key).performClick()
        idle()
        return fragment.parentFragmentManager.findFragmentByTag("jp.tellevan.varietystatusviewer.CustomPreference") as CustomDialogFragmentBase
    }

    /**
     * Confirms with the dialog's positive button, then lets the resulting work run.
     */
    fun ok(dialog: DialogFragment) {
        (dialog.dialog as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Fills the red, green and blue fields of a colour dialog and confirms it.
     */
    fun pickColor(key: Int, r: Int, g: Int, b: Int) = openDialog(key).let { d ->
        listOf(R.id.editTextR to r, R.id.editTextG to g, R.id.editTextB to b)
            .forEach { (id, v) -> d.myView.findViewById<EditText>(id).setText(v.toString()) }
        ok(d)
    }

    /** Taps a row of a dialog list (stock ListPreference dialog, presets, fonts, formats). */
    fun tapRow(list: ListView, index: Int) {
        // Passes a freshly built row view as the clicked view, not null.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    fun choose(key: Int, index: Int) {
        pref<ListPreference>(key).performClick()
        idle()
        // The stock list preference dialog is found by the androidx tag it is shown under.
        val d = fragment.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        tapRow((d.dialog as AlertDialog).listView, index)
    }

    fun back() {
        // Back is the step that stores the edits. In the date-time test, a value read before it is
        // still the old one.
        activity.onBackPressed()
        idle()
    }

    /**
     * Fails unless exactly one overlay of type T is attached to the activity's window manager.
     */
    inline fun <reified T : View> preview(): T =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filterIsInstance<T>().single()

    /**
     * Builds a new profile set for the profile, so tests read the stored values rather than what
     * the screen shows.
     */
    fun reload() = ProfileSetEntity(activity, profileId)

    companion object {
        // The new profile is taken as the last entry of profileList. prepare may adjust it before
        // it is made current.
        fun open(type: ItemType, prepare: (ProfileSetEntity) -> Unit = {}): ItemScreen {
            val activity = TestApp.startMain().get()
            activity.addNewProfile("P1")
            val id = activity.profileList.last().id
            prepare(ProfileSetEntity(activity, id))
            activity.changeCurrentProfileSet(id)
            Navigation.findNavController(activity, R.id.nav_host_fragment)
                .navigate(R.id.action_ProfileSettingFragment_to_ItemSelectFragment)
            idle()
            val screen = ItemScreen(activity, id)
            // DateTime is not picked from the list; every other type is chosen with its value as
            // the row index.
            if (type != ItemType.DateTime) screen.choose(K.KEY_setting_select_itemType, type.value)
            screen.pref<Preference>(K.KEY_setting_select_detailSetting).performClick()
            idle()
            return screen
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ItemSettingScreensTest {

    @Test
    fun dateTimeEditsShowInPreviewAndAreSavedOnlyOnBack() {
        val s = ItemScreen.open(ItemType.DateTime)
        // Three NEXT taps put posTop at 0.03 once saved.
        s.click(K.KEY_setting_datetime_posTop, NEXT, 3)
        val format = s.openDialog(K.KEY_setting_datetime_dateFormatSelect)
        s.tapRow(format.myView.findViewById(R.id.date_format_list_view), 5)
        s.ok(format)
        assertEquals("HH:mm:ss", s.pref<Preference>(K.KEY_setting_datetime_dateFormatSelect).summary)
        // Row 5 of the format list is HH:mm:ss, and the preview text already follows it before
        // anything is saved.
        assertTrue(s.preview<DrawTextView>().drawText.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        // Font row 2 shows as Bebas Neue and is stored as the file name BebasNeue.otf.
        s.tapRow(s.openDialog(K.KEY_setting_datetime_fontSelect).myView.findViewById(android.R.id.list), 2)
        assertEquals("Bebas Neue", s.pref<Preference>(K.KEY_setting_datetime_fontSelect).summary)
        s.click(K.KEY_setting_datetime_fontSize, NEXT)
        s.pickColor(K.KEY_setting_datetime_fontColor, 10, 20, 30)
        s.pref<Preference>(K.KEY_setting_datetime_isDisplayBgColor).performClick()
        s.click(K.KEY_setting_datetime_bgAlpha, NEXT)
        s.click(K.KEY_setting_datetime_bgPadding, NEXT, 2)
        // Storage still holds a font size of 13 here; the one NEXT tap's 14 appears only after
        // back().
        assertEquals(13f, s.reload().dateTimeSettingDbModel!!.fontSize)

        s.back()
        val saved = s.reload()
        val m = saved.dateTimeSettingDbModel!!
        assertEquals(0.03f, saved.itemDbModel.posTop, 1e-4f)
        assertEquals("HH:mm:ss", m.format)
        assertEquals("BebasNeue.otf", m.fontFamily)
        assertEquals(14f, m.fontSize)
        assertEquals(Color.rgb(10, 20, 30), m.fontColor)
        assertEquals(1, m.isDisplayBgColor)
        assertEquals(0.05f, m.bgAlpha, 1e-4f)
        assertEquals(2f, m.bgPadding)
    }

    @Test
    fun batterySymbolThresholdAndFontAreSavedOnBack() {
        val s = ItemScreen.open(ItemType.Battery)
        // The preview shows the level with a percent sign until the symbol switch is tapped; after
        // that only digits remain, and the switch is stored as 0.
        assertTrue(s.preview<DrawTextView>().drawText.matches(Regex("\\d+%")))
        s.pref<Preference>(K.KEY_setting_battery_isDisplaySymbol).performClick()
        assertTrue(s.preview<DrawTextView>().drawText.matches(Regex("\\d+")))
        // One NEXT on the threshold gives 21; font row 4 is stored as whitrabt.ttf.
        s.click(K.KEY_setting_battery_thresholdLevel1, NEXT)
        s.pickColor(K.KEY_setting_battery_thresholdLevel1FontColor, 0, 255, 0)
        s.tapRow(s.openDialog(K.KEY_setting_battery_fontSelect).myView.findViewById(android.R.id.list), 4)

        s.back()
        val m = s.reload().batterySettingDbModel!!
        assertEquals(0, m.isDisplaySymbol)
        assertEquals(21, m.thresholdLevel1)
        assertEquals(Color.GREEN, m.thresholdLevel1FontColor)
        assertEquals("whitrabt.ttf", m.fontFamily)
    }

    @Test
    fun networkSpeedPositionDirectionSizeAndBackgroundAreSavedOnBack() {
        val s = ItemScreen.open(ItemType.NetworkSpeed)
        // Five NEXT taps move posLeft to 0.05. The preview's x becomes the screen width times
        // that, cut to an int: a 1080-pixel width would give 54.
        s.click(K.KEY_setting_network_speed_posLeft, NEXT, 5)
        val size = Point().also { s.activity.windowManager.defaultDisplay.getRealSize(it) }
        val params = s.preview<NetworkSpeedView>().layoutParams as WindowManager.LayoutParams
        assertEquals((size.x * 0.05f.toDouble()).toInt(), params.x)
        // Direction row 2 is Down, and one PREV on font size stores 12.
        s.choose(K.KEY_setting_network_speed_directionType, 2)
        assertEquals("Down", s.pref<Preference>(K.KEY_setting_network_speed_directionType).summary)
        s.click(K.KEY_setting_network_speed_fontSize, PREV)
        s.pref<Preference>(K.KEY_setting_network_speed_isDisplayBgColor).performClick()

        s.back()
        val saved = s.reload()
        val m = saved.networkSpeedSettingDbModel!!
        assertEquals(0.05f, saved.itemDbModel.posLeft, 1e-4f)
        assertEquals(NetworkDirectionType.Down, m.directionType)
        assertEquals(12f, m.fontSize)
        assertEquals(1, m.isDisplayBgColor)
    }

    @Test
    fun barTypeOrientationShapeAndColoursAreSavedOnBack() {
        val s = ItemScreen.open(ItemType.Bar)
        // Manage type row 1 is Wifi, and orientation row 0 is Vertical.
        s.choose(K.KEY_setting_bar_manegeType, 1)
        s.choose(K.KEY_setting_bar_verticalHorizonType, 0)
        s.click(K.KEY_setting_bar_thickness, NEXT)
        // Once vertical, the bar preview's measured width equals the thickness, 11 after one NEXT.
        val bar = s.preview<IndicatorView>().apply { measure(UNSPECIFIED, UNSPECIFIED) }
        assertEquals(11, bar.measuredWidth)
        // After one step each, the stored values are: scale 0.95, thresholdPos 0.85,
        // gradationEffect 0.05 and alpha 0.15.
        s.click(K.KEY_setting_bar_scale, PREV)
        s.click(K.KEY_setting_bar_thresholdPos, NEXT)
        s.click(K.KEY_setting_bar_gradationEffect, NEXT)
        s.click(K.KEY_setting_bar_alpha, NEXT)
        s.pickColor(K.KEY_setting_bar_color2, 0, 0, 255)
        // Confirming the empty colour dialog without edits stores Color.LTGRAY.
        s.ok(s.openDialog(K.KEY_setting_bar_emptyColor))

        s.back()
        val m = s.reload().barSettingDbModel!!
        assertEquals(IndicatorManageType.Wifi, m.manageType)
        assertEquals(VerticalHorizonType.Vertical, m.verticalHorizonType)
        assertEquals(11f, m.thickness)
        assertEquals(0.95f, m.scale, 1e-4f)
        assertEquals(0.85f, m.thresholdPos, 1e-4f)
        assertEquals(0.05f, m.gradationEffect, 1e-4f)
        assertEquals(0.15f, m.alpha, 1e-4f)
        assertEquals(Color.BLUE, m.color2)
        assertEquals(Color.LTGRAY, m.emptyColor)
    }

    @Test
    fun colorFilterPresetAlphaAndTimeRangeAreSavedOnBack() {
        val s = ItemScreen.open(ItemType.ColorFilter)
        s.pref<Preference>(K.KEY_setting_color_filter_selectFromPreset).performClick()
        idle()
        // Preset row 2 is Orange.
        s.tapRow((ShadowDialog.getLatestDialog() as AlertDialog).listView, 2)
        // The screen shows 1 - stored alpha: preset "Orange" stores 0.85.
        assertEquals(0.15f, s.pref<NumberSeekPreference>(K.KEY_setting_color_filter_alpha).current, 1e-4f)
        // One NEXT raises the shown value from 0.15 to 0.16, so 1 - 0.16 = 0.84 is stored.
        s.click(K.KEY_setting_color_filter_alpha, NEXT)
        val range = s.pref<Preference>(K.KEY_setting_color_filter_timeRange)
        // The time range stays disabled until the use time range switch is tapped.
        assertFalse(range.isEnabled)
        s.pref<Preference>(K.KEY_setting_color_filter_useTimeRange).performClick()
        assertTrue(range.isEnabled)
        val picker = s.openDialog(K.KEY_setting_color_filter_timeRange)
        picker.myView.findViewById<TimePicker>(R.id.time_range_fromPicker).apply { hour = 22; minute = 30 }
        picker.myView.findViewById<TimePicker>(R.id.time_range_toPicker).apply { hour = 6; minute = 15 }
        s.ok(picker)
        // The summary puts spaces around the dash, while the stored string has none: 22:30-06:15.
        assertEquals("22:30 - 06:15", range.summary)

        s.back()
        val m = s.reload().colorFilterSettingDbModel!!
        assertEquals(0xFFFF8A27.toInt(), m.color)
        assertEquals(0.84f, m.alpha, 1e-4f)
        assertEquals(1, m.isUseTimeRange)
        assertEquals("22:30-06:15", m.timeFromTo)
    }
}
