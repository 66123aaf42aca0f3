/*
 * Shows upload and download speed in an overlay text view. A NetworkSpeedManager owned by this
 * item is queried when the view is created and again on every refresh. The up and down values are
 * pushed into a NetworkSpeedView, which is configured from the settings with the direction type,
 * font size, colors and optional background. The font is fixed to Typeface.DEFAULT.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import jp.tellevan.varietystatusviewer.database.models.NetworkSpeedSettingDbModel
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.misc.NetworkSpeedManager
import jp.tellevan.varietystatusviewer.ui.customviews.NetworkSpeedView

class NetworkSpeedItem(context: Context, private val _settingDbModel: NetworkSpeedSettingDbModel,
                displayInfo: DisplayInfo, forceShow: Boolean)
    : OverlayItemBase(context, displayInfo, forceShow) {

    private var _textView: NetworkSpeedView
    /**
     * This manager must be initialized before the init block, because createView reads from it.
     * Kotlin runs property initializers and init blocks in declaration order.
     */
    private val _networkSpeedManager: NetworkSpeedManager = NetworkSpeedManager()

    init {
        _textView = createView()
        setItemView(_textView)
    }

    private fun createView(): NetworkSpeedView {
        val tf = Typeface.DEFAULT
        val currentSpeedValue = _networkSpeedManager.getSpeed()

        val view = NetworkSpeedView(context)
        view.setup(_settingDbModel.directionType,
                currentSpeedValue.upSpeed, currentSpeedValue.downSpeed, _settingDbModel.fontSize,
                _settingDbModel.fontColor, _settingDbModel.fontAlpha, Color.BLACK, 1.0f,
                _settingDbModel.isDisplayBgColor == 1, _settingDbModel.bgColor, _settingDbModel.bgAlpha)
        // With "DEFAULT" this yields topAdjust 1.0f, heightAdjust 0.7f and widthAdjust 1.0f.
        val fontSizeAdjust = getFontSizeAdjust("DEFAULT")
        view.setTypeface(tf, "DEFAULT", fontSizeAdjust.topAdjust, fontSizeAdjust.heightAdjust, fontSizeAdjust.widthAdjust)
        return view
    }

    private class FontSizeAdjust {
        var topAdjust = 1.0f
        var heightAdjust = 1.0f
        var widthAdjust = 1.0f
    }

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
        // Each refresh takes a fresh up/down reading from the same manager instance.
        val currentSpeedValue = _networkSpeedManager.getSpeed()
        _textView.setCurrentNetworkSpeed(currentSpeedValue.upSpeed, currentSpeedValue.downSpeed)
    }
}
