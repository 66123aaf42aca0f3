/*
 * Settings row for the appSetting table, holding two integer columns that DbModelBase finds by
 * reflection when it builds the insert values and the create-table SQL.
 */
package jp.tellevan.varietystatusviewer.database.models

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo

class AppSettingDbModel : DbModelBase() {
    @ColumnInfo(name = "isAutoStart", type = 1, notNull = true)
    var isAutoStart: Int = 1

    @ColumnInfo(name = "processInterval", type = 1, notNull = true)
    var processInterval: Int = 3000

    override fun createNew(): AppSettingDbModel {
        return AppSettingDbModel()
    }

    override val tableName: String
        get() = "appSetting"
}
