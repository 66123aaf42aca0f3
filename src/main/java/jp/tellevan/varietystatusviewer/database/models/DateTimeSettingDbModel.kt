/*
 * Stores the date-time item's display settings as a row of the dateTimeSetting table. DbModelBase
 * turns each annotated property into a column and an insert value. The default date format depends
 * on the device locale when the object is constructed.
 */
package jp.tellevan.varietystatusviewer.database.models

import android.graphics.Color

import java.util.Locale

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo

class DateTimeSettingDbModel : DbModelBase(){
    @ColumnInfo(name = "isDisplayBgColor", type = 1, notNull = true)
    var isDisplayBgColor: Int = 0

    @ColumnInfo(name = "fontFamily", type = 3, notNull = true)
    var fontFamily: String = "DEFAULT"

    /**
     * The default locale is read each time an instance is built. Only an exact match with ja_JP or
     * with plain ja gives "yyyy/MM/dd". A locale such as en_US, or ja with another country, gives
     * "dd/MM/yyyy".
     */
    @ColumnInfo(name = "format", type = 3, notNull = true)
    var format: String = when {
        (Locale.getDefault()  == Locale.JAPAN || Locale.getDefault()  == Locale.JAPANESE) -> "yyyy/MM/dd"
        else -> "dd/MM/yyyy"
    }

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

    override fun createNew(): DateTimeSettingDbModel {
        return DateTimeSettingDbModel()
    }

    override val tableName: String
        get() = "dateTimeSetting"
}
