/*
 * Shows a bar-style indicator overlay whose value is read on each refresh, based on the setting's
 * manage type. The constructor builds an IndicatorView and configures it from the stored bar
 * settings, including orientation, thickness, scale, colors, alpha, threshold position and
 * gradation effect. setItemView then registers the view, which starts it hidden. refresh only
 * pushes a new value into the view and leaves visibility to the base class.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import jp.tellevan.varietystatusviewer.database.models.BarSettingDbModel
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.enums.VerticalHorizonType
import jp.tellevan.varietystatusviewer.misc.IndicatorValueHelper
import jp.tellevan.varietystatusviewer.ui.customviews.IndicatorView

class BarItem(context: Context, private val _settingDbModel: BarSettingDbModel,
               displayInfo: DisplayInfo, forceShow: Boolean) : OverlayItemBase(context, displayInfo, forceShow) {

    private var _view: IndicatorView

    init {
        _view = createView()
        setItemView(_view)
    }


    private fun createView(): IndicatorView {
        val view = IndicatorView(context)
        // The drawable height leaves out the navigation bar. For example, a 2400 px tall display
        // with a 144 px bar gives 2256.
        view.setup(displayInfo.fullWidth.toFloat(), (displayInfo.fullHeight - displayInfo.navigationBarHeight).toFloat(),
                _settingDbModel.verticalHorizonType == VerticalHorizonType.Vertical,
                _settingDbModel.thickness, _settingDbModel.scale,
                _settingDbModel.color1, _settingDbModel.color2, _settingDbModel.emptyColor, _settingDbModel.alpha,
                _settingDbModel.thresholdPos, _settingDbModel.gradationEffect)
        return view
    }

    override fun refresh() {
        val currentValue = IndicatorValueHelper.getIndicatorValue(context, _settingDbModel.manageType)
        _view.currentValue = currentValue
    }
}
