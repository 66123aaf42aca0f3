/*
 * Edits a from–to time pair with two 24-hour TimePickers. init copies the hours and minutes from a
 * TimeFromToData into the pickers, and onDialogClosed reads them back into a new TimeFromToData.
 * Only a positive close passes that result to onValueChanged. Both directions use the hour and
 * minute properties on API 23 (M) and later, and the deprecated currentHour and currentMinute on
 * older devices. init needs myView to exist, and both methods look up the same two picker ids.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TimePicker

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.entities.TimeFromToData

class TimeRangePickerDialog : CustomDialogFragmentBase() {

    /**
     * This is an instance method that returns a new fragment whose arguments hold the key under
     * "key".
     */
    fun newInstance(key: String): TimeRangePickerDialog {
        val fragment = TimeRangePickerDialog()
        val args = Bundle(2)
        args.putString("key", key)
        fragment.arguments = args
        return fragment
    }

    /**
     * This holds the value passed to init; on close the pickers are read into a new object, so
     * this one is never changed.
     */
    private lateinit var _data: TimeFromToData
    /**
     * The default handler ignores the result until a caller replaces it.
     */
    var onValueChanged: (TimeFromToData) -> Unit = { _ -> }

    /**
     * Nothing is set up here; the pickers are filled in init.
     */
    @Suppress("unused")
    override fun setup(myView: View) {}

    /**
     * These property setters exist only from API 23, so they are called only on the M branch.
     */
    private fun setTime(timePicker: TimePicker, hour: Int, min: Int) {
        timePicker.hour = hour
        timePicker.minute = min
    }

    @Suppress("DEPRECATION")
    private fun setTimeOldWay(timePicker: TimePicker, hour: Int, min: Int) {
        timePicker.currentHour = hour
        timePicker.currentMinute = min
    }

    fun init(data: TimeFromToData) {
        _data = data

        val fromPicker = this.myView.findViewById<TimePicker>(R.id.time_range_fromPicker)
        val toPicker = this.myView.findViewById<TimePicker>(R.id.time_range_toPicker)
        // The 24-hour view shows hours 0–23 directly, for example 18:30 rather than 6:30 PM.
        fromPicker.setIs24HourView(true)
        toPicker.setIs24HourView(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTime(fromPicker, _data.fromHour, _data.fromMin)
            setTime(toPicker, _data.toHour, _data.toMin)
        } else {
            setTimeOldWay(fromPicker, _data.fromHour, _data.fromMin)
            setTimeOldWay(toPicker, _data.toHour, _data.toMin)
        }
    }

    /**
     * A negative close discards the edits and does not call onValueChanged.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val fromPicker = this.myView.findViewById<TimePicker>(R.id.time_range_fromPicker)
            val toPicker = this.myView.findViewById<TimePicker>(R.id.time_range_toPicker)

            val data = TimeFromToData()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                data.fromHour = fromPicker.hour
                data.fromMin = fromPicker.minute
                data.toHour = toPicker.hour
                data.toMin = toPicker.minute
            } else {
                @Suppress("DEPRECATION")
                data.fromHour = fromPicker.currentHour
                @Suppress("DEPRECATION")
                data.fromMin = fromPicker.currentMinute
                @Suppress("DEPRECATION")
                data.toHour = toPicker.currentHour
                @Suppress("DEPRECATION")
                data.toMin = toPicker.currentMinute
            }

            this.onValueChanged(data)
        }
    }


}
