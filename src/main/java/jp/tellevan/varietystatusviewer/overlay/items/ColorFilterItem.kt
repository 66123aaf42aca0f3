/*
 * Covers the screen with a colored, semi-transparent filter that can be limited to a daily time
 * window. Construction parses the stored from/to times into HHMM integers and notes whether the
 * window crosses midnight. It then creates a full-screen ScreenFilterView, which starts hidden.
 * Each refresh decides visibility: nothing changes while pending, forced display or a disabled
 * time range shows the filter, and otherwise the current hour and minute are compared against the
 * window.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import android.view.View
import java.util.Calendar
import jp.tellevan.varietystatusviewer.database.models.ColorFilterSettingDbModel
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.entities.TimeFromToData
import jp.tellevan.varietystatusviewer.ui.customviews.ScreenFilterView

class ColorFilterItem(context: Context, private val _settingDbModel: ColorFilterSettingDbModel,
                      displayInfo: DisplayInfo, forceShow: Boolean) : OverlayItemBase(context, displayInfo, forceShow) {

    /**
     * The time window applies only while the setting's time-range switch is on; when it is off
     * the filter shows on every refresh unless it is pending.
     */
    private val _isTimeRangeUse = _settingDbModel.isUseTimeRange == 1
    private var _from = 0
    private var _to = 0
    private var _overDay: Boolean = false

    init {
        if (_isTimeRangeUse) {
            val time = TimeFromToData.createFromString(_settingDbModel.timeFromTo)

            // times are kept as HHMM integers
            _from = "${time.fromHour}${String.format("%02d", time.fromMin)}".toInt()
            _to = "${time.toHour}${String.format("%02d", time.toMin)}".toInt()

            // A start greater than the end means the window wraps past midnight, for example 2200
            // to 600.
            _overDay = _from > _to
        }
    }

    private var _view: View

    init {
        _view = createView()
        setItemView(_view)
    }

    private fun createView(): View {
        val view = ScreenFilterView(context)
        view.setViewInfo(displayInfo.fullWidth, displayInfo.fullHeight, _settingDbModel.color, _settingDbModel.alpha)
        return view
    }

    /**
     * Both ends are inclusive. With a window of 2200 to 600, 23:15 → 2315 matches the first branch
     * and 5:59 → 559 matches the second, while 12:00 → 1200 matches neither.
     */
    private fun isAtTime(nowHour: Int, nowMin: Int) : Boolean {
        val target = "${nowHour}${String.format("%02d", nowMin)}".toInt()
        if (_overDay) {
            // range wraps past midnight
            if (_from <= target && 2400 >= target) {
                return true
            }
            if (0 <= target && _to >= target) {
                return true
            }
        }
        else {
            if (_from <= target && _to >= target) {
                return true
            }
        }
        return false
    }

    override fun refresh() {
        // While pending, the filter stays hidden as setPending left it. After setPending(false),
        // the next refresh decides visibility again.
        if (_pending) {
            return
        }

        if (forceShow) {
            setItemVisible(true)
            return
        }
        if (!_isTimeRangeUse) {
            setItemVisible(true)
            return
        }

        val calendar = Calendar.getInstance()
        if (isAtTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))) {
            setItemVisible(true)
        } else {
            setItemVisible(false)
        }
    }
}
