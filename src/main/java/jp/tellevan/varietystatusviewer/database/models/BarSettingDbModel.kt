/*
 * Holds one bar indicator's settings as a row of the barSetting table. DbModelBase reads each
 * ColumnInfo annotation to build this table's SQL and insert values, so each property here becomes
 * one column.
 */
package jp.tellevan.varietystatusviewer.database.models

import android.graphics.Color

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo
import jp.tellevan.varietystatusviewer.enums.IndicatorManageType
import jp.tellevan.varietystatusviewer.enums.VerticalHorizonType

class BarSettingDbModel : DbModelBase() {
    /**
     * An enum in an integer column is written as its ordinal. Reordering the IndicatorManageType
     * constants would therefore change the meaning of rows already stored.
     */
    @ColumnInfo(name = "manageType", type = 1, notNull = true)
    var manageType: IndicatorManageType = IndicatorManageType.BatteryLevel

    @ColumnInfo(name = "verticalHorizonType", type = 1, notNull = true)
    var verticalHorizonType: VerticalHorizonType = VerticalHorizonType.Horizon

    /**
     * Type 2 maps to a float column. The insert path casts the value to Float, so the property
     * must stay a Float.
     */
    @ColumnInfo(name = "thickness", type = 2, notNull = true)
    var thickness: Float = 10f

    @ColumnInfo(name = "scale", type = 2, notNull = true)
    var scale: Float = 1f

    @ColumnInfo(name = "color1", type = 1, notNull = true)
    var color1: Int = Color.BLUE

    @ColumnInfo(name = "color2", type = 1, notNull = true)
    var color2: Int = Color.RED

    @ColumnInfo(name = "gradationEffect", type = 2, notNull = true)
    var gradationEffect: Float = 0f

    @ColumnInfo(name = "emptyColor", type = 1, notNull = true)
    var emptyColor: Int = Color.LTGRAY

    @ColumnInfo(name = "alpha", type = 2, notNull = true)
    var alpha: Float = 0.1f

    @ColumnInfo(name = "thresholdPos", type = 2, notNull = true)
    var thresholdPos: Float = 0.8f

    /**
     * Returns a fresh instance that carries these defaults, with the concrete type kept.
     */
    override fun createNew(): BarSettingDbModel {
        return BarSettingDbModel()
    }

    override val tableName: String
        get() = "barSetting"
}
