/*
 * Shows an arbitrary debug string in a small white text overlay with a black background; callers
 * assign drawTextValue and the next refresh copies it into the view.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import android.graphics.Color
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.ui.customviews.DrawTextView

class DebugInfoItem(context: Context, displayInfo: DisplayInfo, forceShow: Boolean)
    : OverlayItemBase(context, displayInfo, forceShow) {

    /**
     * This value is read only in refresh, so a new assignment appears on screen at the following
     * refresh.
     */
    var drawTextValue = ""

    private var _textView = createView()

    init {
        setItemView(_textView)
    }

    private fun createView(): DrawTextView {
        val view = DrawTextView(context)
        view.setup("debug", 12f, Color.WHITE, 0f, Color.BLACK, 1f, true, Color.BLACK, 0.1f, 0f, 0.1f)
        return view
    }

    override fun refresh() {
        _textView.drawText = drawTextValue
    }
}
