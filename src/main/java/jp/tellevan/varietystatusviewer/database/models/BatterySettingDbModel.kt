/*
 * Stores the display settings for the battery item as a row of the batterySetting table.
 * DbModelBase reads each ColumnInfo annotation to generate the columns and insert values, so the
 * annotation name must match the property name exactly.
 */
package jp.tellevan.varietystatusviewer.database.models

import android.graphics.Color

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo

class BatterySettingDbModel : DbModelBase(){
    /**
     * Flags are held as Int rather than Boolean because the type 1 insert branch accepts only Int
     * or an enum. Any other type fails the cast.
     */
    @ColumnInfo(name = "isDisplayBgColor", type = 1, notNull = true)
    var isDisplayBgColor: Int = 0

    @ColumnInfo(name = "isDisplaySymbol", type = 1, notNull = true)
    var isDisplaySymbol: Int = 1

    /**
     * Type 3 creates a varchar column and is inserted through a String cast.
     */
    @ColumnInfo(name = "fontFamily", type = 3, notNull = true)
    var fontFamily: String = "DEFAULT"

    @ColumnInfo(name = "fontSize", type = 2, notNull = true)
    var fontSize: Float = 13f

    @ColumnInfo(name = "fontColor", type = 1, notNull = true)
    var fontColor: Int = Color.WHITE

    @ColumnInfo(name = "bgColor", type = 1, notNull = true)
    var bgColor: Int = Color.GRAY

    @ColumnInfo(name = "bgAlpha", type = 2, notNull = true)
    var bgAlpha: Float = 0f

    @ColumnInfo(name = "fontAlpha", type = 2, notNull = true)
    var fontAlpha: Float = 0f

    @ColumnInfo(name = "bgCornerRound", type = 2, notNull = true)
    var bgCornerRound: Float = 0f

    @ColumnInfo(name = "bgPadding", type = 2, notNull = true)
    var bgPadding: Float = 0f

    /**
     * Both threshold properties are plain Int values stored in integer columns. Nothing in this
     * class checks their range.
     */
    @ColumnInfo(name = "thresholdLevel1", type = 1, notNull = true)
    var thresholdLevel1: Int = 20

    @ColumnInfo(name = "thresholdLevel1FontColor", type = 1, notNull = true)
    var thresholdLevel1FontColor: Int = -35840

    override fun createNew(): BatterySettingDbModel {
        return BatterySettingDbModel()
    }

    override val tableName: String
        get() = "batterySetting"
}
