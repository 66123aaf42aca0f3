/*
 * Drives the setting screen of a DateTime item through ItemScreen and checks how the controls
 * behave. It covers the step buttons, bounds and detail mode of number seek preferences, the color
 * picker's clamping and the pairing of its text fields with its seek bars, and the date format
 * dialog's handling of invalid patterns. Several tests go back and reload the entity to confirm
 * what was actually persisted.
 */
package jp.tellevan.varietystatusviewer

import android.graphics.Color
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import jp.tellevan.varietystatusviewer.R.id.numberSeekPrefStepNextButton as NEXT
import jp.tellevan.varietystatusviewer.R.id.numberSeekPrefStepPrevButton as PREV
import jp.tellevan.varietystatusviewer.R.string as K
import jp.tellevan.varietystatusviewer.database.models.DateTimeSettingDbModel
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.ui.preferences.NumberSeekPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.ColorPickerDialogPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingControlsTest {

    @Test
    fun numberSeekStopsAtBoundsAndDetailModeStepsTenthsThenRoundsBack() {
        // The block seeds stored values before the screen opens: posTop at its upper bound 1 and
        // fontAlpha at 0.32.
        val s = ItemScreen.open(ItemType.DateTime) {
            it.itemDbModel.posTop = 1f; it.saveItemsDbModel()
            (it.currentSettingDbModel as DateTimeSettingDbModel).fontAlpha = 0.32f; it.saveCurrentSettingDbModel()
        }
        val top = s.pref<NumberSeekPreference>(K.KEY_setting_datetime_posTop)
        val left = s.pref<NumberSeekPreference>(K.KEY_setting_datetime_posLeft)
        val item = s.activity.currentProfileSetEntity!!.itemDbModel
        // NEXT at 1 and PREV at 0 leave both values unchanged, and item.posLeft stays 0 too.
        s.click(K.KEY_setting_datetime_posTop, NEXT)
        s.click(K.KEY_setting_datetime_posLeft, PREV)
        assertEquals(1f, top.current)
        assertEquals(0f, left.current)
        assertEquals(0f, item.posLeft)
        // The normal step is 0.01: 1 goes to 0.99.
        s.click(K.KEY_setting_datetime_posTop, PREV)
        assertEquals(0.99f, top.current, 1e-5f)
        // fontAlpha steps by 0.05 instead, 0.32 to 0.37, so the step is per preference.
        s.click(K.KEY_setting_datetime_fontAlpha, NEXT)
        assertEquals(0.37f, s.pref<NumberSeekPreference>(K.KEY_setting_datetime_fontAlpha).current, 1e-5f)

        // Detail mode steps by thousandths: five NEXT clicks from 0 reach 0.005, and the label
        // shows three decimals; idle() runs the main-looper work the click posts.
        s.row(K.KEY_setting_datetime_posLeft).findViewById<CheckBox>(R.id.numberSeekPrefDetailCheckBox).performClick()
        TestApp.idle()
        s.click(K.KEY_setting_datetime_posLeft, NEXT, 5)
        assertEquals(0.005f, left.current, 1e-6f)
        assertEquals("0.005", s.row(K.KEY_setting_datetime_posLeft).findViewById<TextView>(R.id.numberSeekPrefCurrentLabel).text.toString())
        // Leaving detail mode rounds 0.005 to 0.01 and writes it to the item at once; one more
        // NEXT then gives 0.02.
        s.row(K.KEY_setting_datetime_posLeft).findViewById<CheckBox>(R.id.numberSeekPrefDetailCheckBox).performClick()
        TestApp.idle()
        assertEquals(0.01f, item.posLeft, 1e-6f)
        s.click(K.KEY_setting_datetime_posLeft, NEXT)

        // After going back, the values reloaded from the database are 0.99 and 0.02.
        s.back()
        val saved = s.reload().itemDbModel
        assertEquals(0.99f, saved.posTop, 1e-5f)
        assertEquals(0.02f, saved.posLeft, 1e-6f)
    }

    @Test
    fun colorPickerClampsTypedValuesAndKeepsFieldsAndBarsPaired() {
        val s = ItemScreen.open(ItemType.DateTime)
        val d = s.openDialog(K.KEY_setting_datetime_fontColor)
        val v = d.myView
        // A typed 300 is clamped to 255, and an emptied field becomes 0; each seek bar follows its
        // field.
        v.findViewById<EditText>(R.id.editTextR).setText("300")
        assertEquals("255", v.findViewById<EditText>(R.id.editTextR).text.toString())
        assertEquals(255, v.findViewById<SeekBar>(R.id.seekBarR).progress)
        v.findViewById<EditText>(R.id.editTextG).setText("")
        assertEquals("0", v.findViewById<EditText>(R.id.editTextG).text.toString())
        assertEquals(0, v.findViewById<SeekBar>(R.id.seekBarG).progress)
        // The reverse direction: moving the B bar rewrites its text field.
        v.findViewById<SeekBar>(R.id.seekBarB).progress = 128
        assertEquals("128", v.findViewById<EditText>(R.id.editTextB).text.toString())
        // Enter in a field is consumed by the view.
        assertTrue(v.findViewById<EditText>(R.id.editTextR).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
        s.ok(d)
        // OK combines the three channels, here rgb(255, 0, 128).
        assertEquals(Color.rgb(255, 0, 128), s.pref<ColorPickerDialogPreference>(K.KEY_setting_datetime_fontColor).color)
    }

    @Test
    fun dateTimeFormatDialogRefusesInvalidPattern() {
        val s = ItemScreen.open(ItemType.DateTime)
        val pref = s.pref<Preference>(K.KEY_setting_datetime_dateFormatSelect)
        val before = pref.summary
        val d = s.openDialog(K.KEY_setting_datetime_dateFormatSelect)
        val edit = d.myView.findViewById<EditText>(R.id.pref_datetime_format_editText)
        val sample = d.myView.findViewById<TextView>(R.id.pref_date_format_select_sample)
        // An unmatched quote makes the sample show Error! in red; a valid pattern clears both.
        edit.setText("HH'mm")
        assertEquals("Error!", sample.text.toString())
        assertEquals(Color.RED, sample.currentTextColor)
        edit.setText("HH:mm")
        assertNotEquals("Error!", sample.text.toString())
        assertNotEquals(Color.RED, sample.currentTextColor)
        // Confirming an invalid pattern leaves the summary unchanged, and after a reload the
        // format still equals a fresh model's default, so nothing was saved.
        edit.setText("HH:mm'x")
        s.ok(d)
        assertEquals(before, pref.summary)

        s.back()
        assertEquals(DateTimeSettingDbModel().format, s.reload().dateTimeSettingDbModel!!.format)
    }
}
