/*
 * Displays the current date or time as text, formatted with the pattern stored in the settings. A
 * SimpleDateFormat is built once from that pattern. The DrawTextView is then created with a
 * placeholder text and the configured font, colors and background, and registered hidden. Each
 * refresh formats the current system time and replaces the drawn text, leaving visibility to the
 * base class.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import jp.tellevan.varietystatusviewer.database.models.DateTimeSettingDbModel
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.ui.customviews.DrawTextView

class DateTimeItem(context: Context, private val _settingDbModel: DateTimeSettingDbModel,
                   displayInfo: DisplayInfo, forceShow: Boolean) : OverlayItemBase(context, displayInfo, forceShow) {

    /**
     * The formatter is built once and reused on every refresh; an invalid pattern makes
     * SimpleDateFormat throw IllegalArgumentException while the item is being constructed.
     */
    private val _dateFormat: DateFormat = SimpleDateFormat(_settingDbModel.format)
    private var _textView: DrawTextView

    init {
        _textView = createView()
        setItemView(_textView)
    }

    private fun createView(): DrawTextView {
        var tf = Typeface.DEFAULT
        // Any family other than "DEFAULT" is loaded as an asset path. A failure is swallowed and
        // the default typeface is kept.
        if (_settingDbModel.fontFamily != "DEFAULT") {
            try {
                tf = Typeface.createFromAsset(context.assets, _settingDbModel.fontFamily)
            } catch (e: Exception) {
            }
        }

        val view = DrawTextView(context)
        // "99:99" is only the initial text, shown until the first refresh replaces it with the
        // formatted time.
        view.setup("99:99", _settingDbModel.fontSize, _settingDbModel.fontColor, _settingDbModel.fontAlpha,
                Color.BLACK, 1.0f, _settingDbModel.isDisplayBgColor == 1, _settingDbModel.bgColor, _settingDbModel.bgAlpha, _settingDbModel.bgCornerRound, _settingDbModel.bgPadding)
        val fontSizeAdjust = getFontSizeAdjust(_settingDbModel.fontFamily)
        view.setTypeface(tf, _settingDbModel.fontFamily, fontSizeAdjust.topAdjust, fontSizeAdjust.heightAdjust, fontSizeAdjust.widthAdjust)
        return view
    }


    private class FontSizeAdjust {
        var topAdjust = 1.0f
        var heightAdjust = 1.0f
        var widthAdjust = 1.0f
    }

    /**
     * Maps known font asset names to scale factors. "DEFAULT" only lowers the height factor to
     * 0.7f, and unlisted names get 1.0f for all three.
     */
    private fun getFontSizeAdjust(fontFamilyName: String): FontSizeAdjust {
        val adjust = FontSizeAdjust()

        when(fontFamilyName) {
            "DEFAULT" -> adjust.heightAdjust = 0.7f
            "EHSMB.ttf" -> {
                adjust.topAdjust = 1.06f
                adjust.heightAdjust = 0.88f
            }
            "BebasNeue.otf" -> {
                adjust.topAdjust = 1.08f
                adjust.heightAdjust = 0.74f
            }
            "SCRIPTIN.ttf" -> {
                adjust.topAdjust = 0.72f
                adjust.widthAdjust = 1.06f
                adjust.heightAdjust = 0.26f
            }
            "whitrabt.ttf" -> {
                adjust.topAdjust = 1.08f
            }
        }
        return adjust
    }

    override fun refresh() {
        val now = Date(System.currentTimeMillis())
        val text = _dateFormat.format(now)

        _textView.drawText = text
    }
}
