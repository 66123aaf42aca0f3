/*
 * Stores the settings for a color filter as a row of the colorFilterSetting table. DbModelBase
 * maps each annotated property to a column.
 */
package jp.tellevan.varietystatusviewer.database.models

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo

class ColorFilterSettingDbModel : DbModelBase(){
    @ColumnInfo(name = "isUseTimeRange", type = 1, notNull = true)
    var isUseTimeRange: Int = 0

    /**
     * 0xffff00ff exceeds Int.MAX_VALUE, so Kotlin reads it as a Long. toInt keeps the low 32 bits,
     * giving a negative Int that fits the integer column.
     */
    @ColumnInfo(name = "color", type = 1, notNull = true)
    var color: Int = 0xffff00ff.toInt()

    @ColumnInfo(name = "alpha", type = 2, notNull = true)
    var alpha: Float = 0.9f

    @ColumnInfo(name = "timeFromTo", type = 3, notNull = true)
    var timeFromTo: String = ""

    override fun createNew(): ColorFilterSettingDbModel {
        return ColorFilterSettingDbModel()
    }

    override val tableName: String
        get() = "colorFilterSetting"
}
