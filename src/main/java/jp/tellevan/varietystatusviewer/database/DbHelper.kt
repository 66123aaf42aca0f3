/*
 * Gives generic SQLite access to one table per model type, mapping cursor rows onto model objects
 * by reflection. A sample model instance supplies the table name, the column list and fresh
 * instances. The helper builds its select list from those columns. For each row read, it sets the
 * model's id from _id and writes every other column onto the declared field of the same name.
 * Writes take their values from the model, and reads go through the same row-mapping loop that
 * insert and getById reuse via getByCondition. Each public call opens the database and closes it
 * again through use, and the first open creates all tables and a default settings row.
 */
package jp.tellevan.varietystatusviewer.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.tellevan.varietystatusviewer.annotations.ColumnInfo
import jp.tellevan.varietystatusviewer.database.models.AppSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.BarSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.BatterySettingDbModel
import jp.tellevan.varietystatusviewer.database.models.ColorFilterSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.DateTimeSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.DbModelBase
import jp.tellevan.varietystatusviewer.database.models.ItemDbModel
import jp.tellevan.varietystatusviewer.database.models.NetworkSpeedSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.ProfileDbModel
import java.io.File

/**
 * The sample instance is used only for its metadata and as the factory for new row objects through
 * createNew.
 */
class DbHelper<T : DbModelBase>(_context: Context, private val _modelDummyInstance: T) : SQLiteOpenHelper(_context, DB_NAME, null, VERSION) {
    private val _tableName: String = _modelDummyInstance.tableName
    @Suppress("UNCHECKED_CAST")
    private val _modelClass: Class<T> = (_modelDummyInstance::class.java) as Class<T>
    private val _fields: Array<String>

    companion object {
        // Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade when it opens an
        // existing database.
        private const val VERSION = 1
        private val DB_NAME = "jp.tellevan.varietystatusviewer.db"
        private fun deleteDatabase(file: File?): Boolean {
            if (file == null) {
                throw IllegalArgumentException("file must not be null")
            }
            var result = file.delete()
            // Companion files share the main path plus a suffix, such as x.db-journal, x.db-shm
            // and x.db-wal; OR-ing keeps result true once any single delete succeeds, so false
            // means nothing was removed.
            result = result or File("${file.path}-journal").delete()
            result = result or File("${file.path}-shm").delete()
            result = result or File("${file.path}-wal").delete()

            val dir = file.parentFile

            if (dir != null) {
                // Any sibling whose name starts with the database file name plus "-mj", such as
                // x.db-mj1234, is deleted too.
                val prefix = "${file.name}-mj"
                val files = dir.listFiles { candidate -> candidate.name.startsWith(prefix) }

                if (files != null) {
                    for (f: File in files) {
                        result = result or f.delete()
                    }
                }
            }

            return result
        }

        // Resolves the app's path for DB_NAME; returns true if at least one of the database files
        // was removed.
        fun deleteDatabase(context: Context): Boolean {
            return deleteDatabase(context.getDatabasePath(DB_NAME))
        }
    }

    init {
        // The primary key column is always selected first
        _fields = _modelDummyInstance.columnInfos.map<ColumnInfo, String> { it.name }.toMutableList().let {
            // Example: columns name and value give _id, name, value; if _id is already first, the
            // list stays unchanged.
            if (it[0] != "_id") it.add(0, "_id")
            it.toTypedArray()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun getAll(): List<T> {
        val models = mutableListOf<T>()

        readableDatabase.use { db ->
            db.query(_tableName, _fields, null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    // Each row gets a fresh instance from the sample rather than reusing one
                    // object.
                    val model = _modelDummyInstance.createNew() as T

                    _fields.forEach { name ->
                        val c = cursor.getColumnIndex(name)
                        // The value is read by its stored SQLite type, not by the field's type.
                        // Integers come back as Int and reals as Float, and any other type, null
                        // included, goes through getBlob; the field must accept that boxed type or
                        // set throws.
                        val value = when (cursor.getType(c)) {
                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(c)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(c)
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(c)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(c)
                            else -> cursor.getBlob(c)
                        }
                        if (name == "_id") {
                            model.id = value as Int
                        } else {
                            // The column name must match a field declared on the model class, and
                            // isAccessible lets private fields be written.
                            _modelClass.getDeclaredField(name).apply {
                                isAccessible = true
                                val valueType = this.type
                                if (valueType.isEnum) {
                                    // A stored 2, for example, becomes the enum's third constant.
                                    this.set(model, getEnumValue(valueType.name, value as Int))
                                } else {
                                    this.set(model, value)
                                }
                            }
                        }
                    }
                    models.add(model)
                }
            }
        }

        return models
    }

    fun getByCondition(where: String, values: Array<String>): List<T> {
        return getByCondition(_fields, where, values)
    }

    @Suppress("UNCHECKED_CAST")
    fun getByCondition(selectFields: Array<String>, where: String, values: Array<String>): List<T> {
        val models = mutableListOf<T>()

        readableDatabase.use { db ->
            db.query(_tableName, selectFields, where, values, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val model = _modelDummyInstance.createNew() as T

                    selectFields.forEach { name ->
                        val c = cursor.getColumnIndex(name)
                        val value: Any? = when (cursor.getType(c)) {
                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(c)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getFloat(c)
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(c)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(c)
                            else -> cursor.getBlob(c)
                        }
                        if (name == "_id") {
                            model.id = value as Int
                        } else {
                            _modelClass.getDeclaredField(name).apply {
                                isAccessible = true
                                val valueType = this.type
                                if (valueType.isEnum) {
                                    this.set(model, getEnumValue(valueType.name, value as Int))
                                } else {
                                    this.set(model, value)
                                }
                            }
                        }
                    }
                    models.add(model)
                }
            }
        }

        return models
    }

    // Enum columns are stored by ordinal
    @Suppress("UNCHECKED_CAST")
    private fun getEnumValue(enumClassName: String, enumValue: Int): Any {
        // Loads the enum class by the binary name taken from the field's declared type.
        val clazz = Class.forName(enumClassName)
        val enumConstants = clazz.enumConstants as Array<Enum<*>>
        // Throws NoSuchElementException when no constant has that ordinal, for example 5 on a
        // three-constant enum.
        return enumConstants.first { c -> c.ordinal == enumValue }
    }

    fun getById(id: Int): T? {
        // Returns null when no row has that id.
        return getByCondition("_id=?", arrayOf(id.toString())).firstOrNull()
    }

    fun insert(model: T): T {
        val values = model.contentValuesForInsert

        writableDatabase.use { db ->
            val rowId = db.insert(_tableName, null, values)
            // Reads the stored row back by SQLite's rowid, so the returned model carries the _id
            // the database assigned.
            return getByCondition("ROWID=?", arrayOf(rowId.toString()))[0]
        }
    }

    fun update(model: T) {
        val values = model.contentValuesForInsert
        writableDatabase.use { db ->
            db.update(_tableName, values, "_id=?", arrayOf(model.id.toString()))
        }
    }

    fun delete(id: Int) {
        writableDatabase.use { db ->
            val whereClause = "_id=?"
            val whereArgs = arrayOf(id.toString())

            // Deleting an id that does not exist removes nothing and raises no error.
            db.delete(_tableName, whereClause, whereArgs)
        }
    }

    /**
     * Runs only when the database does not exist yet, creating each model's table before seeding
     * defaults.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(AppSettingDbModel().createTableSql)
        db.execSQL(ProfileDbModel().createTableSql)
        db.execSQL(ItemDbModel().createTableSql)
        db.execSQL(DateTimeSettingDbModel().createTableSql)
        db.execSQL(BatterySettingDbModel().createTableSql)
        db.execSQL(NetworkSpeedSettingDbModel().createTableSql)
        db.execSQL(BarSettingDbModel().createTableSql)
        db.execSQL(ColorFilterSettingDbModel().createTableSql)

        createDefaultData(db)
    }

    private fun createDefaultData(db: SQLiteDatabase) {
        // Seeds a single app setting row with isAutoStart 1 and processInterval 3000.
        db.execSQL("insert into ${AppSettingDbModel().tableName} (isAutoStart, processInterval) values (1, 3000);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
