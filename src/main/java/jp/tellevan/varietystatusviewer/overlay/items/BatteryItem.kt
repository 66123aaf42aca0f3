/*
 * Renders the battery level as text in an overlay, reading BatteryInfoManager at construction and
 * again on every refresh. The view is built during property initialization, before the init block
 * sets _percentSymbol, so the first text carries a literal "%" whatever the symbol setting is.
 * Later refreshes use _percentSymbol instead. The font comes from an asset file name in the
 * settings, and per-font scaling factors are passed to the view.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import jp.tellevan.varietystatusviewer.database.models.BatterySettingDbModel
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.misc.BatteryInfoManager
import jp.tellevan.varietystatusviewer.ui.customviews.DrawTextView

class BatteryItem(context: Context, private val _settingDbModel: BatterySettingDbModel,
             displayInfo: DisplayInfo, forceShow: Boolean) : OverlayItemBase(context, displayInfo, forceShow) {

    private var _textView: DrawTextView = createView(BatteryInfoManager.instance(context).currentLevelInt)
    private var _percentSymbol: String

    init {
        setItemView(_textView)

        // A value of 1 turns the suffix on; any other value leaves the level without a symbol.
        _percentSymbol = if (_settingDbModel.isDisplaySymbol == 1) "%" else ""
    }

    private fun createView(currentLevel: Int): DrawTextView {
        var tf = Typeface.DEFAULT
        // Any family other than "DEFAULT" is treated as an asset path. If loading it throws, the
        // exception is swallowed and Typeface.DEFAULT stays in use.
        if (_settingDbModel.fontFamily != "DEFAULT") {
            try {
                tf = Typeface.createFromAsset(context.assets, _settingDbModel.fontFamily)
            } catch (e: Exception) {
            }
        }
        val view = DrawTextView(context)
        view.setup("${currentLevel}%", _settingDbModel.fontSize, _settingDbModel.fontColor, _settingDbModel.fontAlpha,
                Color.BLACK, 1.0f, _settingDbModel.isDisplayBgColor == 1, _settingDbModel.bgColor, _settingDbModel.bgAlpha, _settingDbModel.bgCornerRound, _settingDbModel.bgPadding)
        val fontSizeAdjust = getFontSizeAdjust(_settingDbModel.fontFamily)
        view.setTypeface(tf, _settingDbModel.fontFamily, fontSizeAdjust.topAdjust, fontSizeAdjust.heightAdjust, fontSizeAdjust.widthAdjust)
        return view
    }

    /**
     * These multipliers are handed to DrawTextView.setTypeface, and 1.0f means no adjustment.
     */
    private class FontSizeAdjust {
        var topAdjust = 1.0f
        var heightAdjust = 1.0f
        var widthAdjust = 1.0f
    }

    private fun getFontSizeAdjust(fontFamilyName: String): FontSizeAdjust {
        val adjust = FontSizeAdjust()

        // Only the listed file names get adjustments; any other name keeps all three factors at
        // 1.0f.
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
        val currentLv = BatteryInfoManager.instance(context).currentLevelInt
        // The threshold is inclusive. With thresholdLevel1 = 20, a level of 20 uses the threshold
        // color and 21 uses the normal font color.
        _textView.setTextColor(if(currentLv <= _settingDbModel.thresholdLevel1) _settingDbModel.thresholdLevel1FontColor else _settingDbModel.fontColor)
        _textView.drawText = "${currentLv}${_percentSymbol}"
    }
}
