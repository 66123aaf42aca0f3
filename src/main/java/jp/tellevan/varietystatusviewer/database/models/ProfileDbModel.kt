/*
 * Maps one profile row onto the "profiles" table through the ColumnInfo annotations on its fields,
 * with createNew supplying fresh instances of this type. The target apps are stored as a single
 * comma-joined string: targetAppArray splits that string into a list on read, and
 * setTargetAppsByArray builds it from a list on write.
 */
package jp.tellevan.varietystatusviewer.database.models

import java.util.Arrays
import jp.tellevan.varietystatusviewer.annotations.ColumnInfo
import jp.tellevan.varietystatusviewer.enums.DisplayConditionType
import jp.tellevan.varietystatusviewer.enums.OrientationType

class ProfileDbModel : DbModelBase() {
    companion object {
        private var APP_STRING_SEPARATOR = ","
    }

    override val tableName: String
        get() = "profiles"

    private var _targetAppArray: ArrayList<String>? = null

    @ColumnInfo(name = "effective", type = 1, notNull = true)
    var effective: Int = 0

    @ColumnInfo(name = "orderNo", type = 1, notNull = true)
    var orderNo: Int = 0

    @ColumnInfo(name = "targetApps", type = 3, notNull = false)
    var targetApps: String? = null

    @ColumnInfo(name = "name", type = 3, notNull = true)
    var name: String = "profile"

    @ColumnInfo(name = "displayConditionType", type = 1, notNull = true)
    var displayConditionType: DisplayConditionType = DisplayConditionType.Always

    @ColumnInfo(name = "orientationType", type = 1, notNull = true)
    var orientationType: OrientationType = OrientationType.Always

    override fun createNew(): ProfileDbModel {
        return ProfileDbModel()
    }

    /**
     * Builds a new list from targetApps on every read, so it always reflects the current string;
     * for example "a,b," splits to [a, b, ""] and yields [a, b].
     */
    val targetAppArray: ArrayList<String>? get() {
        if (targetApps == null) {
            return null
        }

        // Trailing empty entries are dropped from the split result
        _targetAppArray = ArrayList(Arrays.asList(*targetApps!!.split(APP_STRING_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
        return _targetAppArray
    }

    /**
     * Adds the separator after every item and then trims the last one, so [a, b] becomes "a,b,"
     * and then "a,b".
     */
    fun setTargetAppsByArray(targetAppArray: ArrayList<String>) {
        val b = StringBuffer()

        targetAppArray.forEach {
            b.append(it)
            b.append(APP_STRING_SEPARATOR)
        }

        // The guard matters because an empty buffer would give delete a negative start index.
        if (b.isNotEmpty()) {
            b.delete(b.length - APP_STRING_SEPARATOR.length, b.length)
        }

        this.targetApps = b.toString()
    }
}
