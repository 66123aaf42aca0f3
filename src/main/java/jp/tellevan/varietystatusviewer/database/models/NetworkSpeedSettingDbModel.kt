/*
 * Stores the network speed item's display settings as a row of the networkSpeedSetting table.
 * DbModelBase builds the columns and insert values from these annotated properties.
 */
package jp.tellevan.varietystatusviewer.database.models

import android.graphics.Color

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo
import jp.tellevan.varietystatusviewer.enums.NetworkDirectionType

class NetworkSpeedSettingDbModel : DbModelBase(){
    /**
     * The direction is written to the integer column as its ordinal. Adding NetworkDirectionType
     * constants anywhere but the end would shift the meaning of stored values.
     */
    @ColumnInfo(name = "directionType", type = 1, notNull = true)
    var directionType: NetworkDirectionType =  NetworkDirectionType.Both

    @ColumnInfo(name = "isDisplayBgColor", type = 1, notNull = true)
    var isDisplayBgColor: Int = 0

    /**
     * The font and background values use type 2 float columns and type 1 integer columns. Each
     * property must keep that Kotlin type, or the cast during insert fails.
     */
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

    override fun createNew(): NetworkSpeedSettingDbModel {
        return NetworkSpeedSettingDbModel()
    }

    override val tableName: String
        get() = "networkSpeedSetting"
}
