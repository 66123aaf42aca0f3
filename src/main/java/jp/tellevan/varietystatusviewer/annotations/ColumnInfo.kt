/*
 * Runtime-visible field annotation carrying a column's name, nullability flag and type code.
 */
package jp.tellevan.varietystatusviewer.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColumnInfo(val name: String, val notNull: Boolean, val type: Int)
