/*
 * Base for the setting and item row models. It finds the subclass's ColumnInfo-annotated fields by
 * reflection when the object is built. It then uses that same list in two ways: to generate a
 * CREATE TABLE statement and to copy field values into ContentValues for an insert. Subclasses
 * supply only their annotated properties, createNew and tableName.
 */
package jp.tellevan.varietystatusviewer.database.models

import android.content.ContentValues

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo

abstract class DbModelBase {
    /**
     * Not annotated, so it never reaches the insert values. The table's key is the separate _id
     * autoincrement column.
     */
    var id: Int = -1

    val columnInfos: List<ColumnInfo>

    init {
        // declaredFields covers only the runtime subclass's own fields, so inherited fields such
        // as id are skipped. The reflection API does not guarantee field order, so column order
        // follows whatever order it returns.
        val fields = this::class.java.declaredFields
        columnInfos = fields
            .filter {it.isAnnotationPresent(ColumnInfo::class.java) }
            .map { it.getAnnotation(ColumnInfo::class.java) }
    }

    abstract fun createNew(): DbModelBase

    abstract val tableName : String

    /**
     * Type codes 1 to 4 map to integer, float, varchar and blob. Any other code falls back to
     * varchar.
     */
    private fun getColumnTypeString(columnType: Int): String {
        var ret: String = "varchar"
        when (columnType) {
            // integer
            1 -> { ret = "integer"}
            // float
            2 -> { ret = "float"}
            // varchar
            3 -> { ret = "varchar"}
            // blob
            4 -> { ret = "blob"}
        }
        return ret
    }

    val contentValuesForInsert: ContentValues get() {
        val contentValues = ContentValues()

        columnInfos.forEach {
            // Looks the field up by the column name, so a ColumnInfo name that differs from the
            // property name throws NoSuchFieldException.
            val field = this::class.java.getDeclaredField(it.name)
            field.isAccessible = true
            val value: Any? = field.get(this)

            when (it.type) {
                // integer
                1 -> {
                    when(value) {
                        is Enum<*> -> {
                            // Enums are stored by ordinal. For example, a second enum constant is
                            // written as 1.
                            contentValues.put(it.name, value.ordinal)}
                        else -> {
                            // Fields in nullable casts pass through as null. A value of the wrong
                            // type throws ClassCastException.
                            contentValues.put(it.name, value as Int?)}
                    }
                }
                2 -> {
                    contentValues.put(it.name, value as Float?)
                }
                3 -> {
                    contentValues.put(it.name, value as String?)
                }
                4 -> {
                    contentValues.put(it.name, value as ByteArray?)
                }
                else -> {
                    // Unknown type codes are written as strings, which matches the varchar
                    // fallback in getColumnTypeString.
                    contentValues.put(it.name, value as String?)
                }
            }
        }
        return contentValues
    }

    val createTableSql: String get() {
        val sbSql = StringBuilder()

        // For AppSettingDbModel, this yields "create table appSetting (_id integer primary key
        // autoincrement, isAutoStart integer not null, processInterval integer not null);", with
        // column order taken from the reflected field order.
        sbSql.append("create table ")
            .append(tableName)
            .append(" (_id integer primary key autoincrement")

        columnInfos.forEach {
            sbSql.append(", ")
                .append(it.name)
                .append(" ")
                .append(getColumnTypeString(it.type))
                .append(if (it.notNull) " not null" else "")
        }
        sbSql.append(");")

        return sbSql.toString()
    }
}
