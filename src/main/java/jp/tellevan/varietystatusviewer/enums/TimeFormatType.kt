package jp.tellevan.varietystatusviewer.enums

/**
 * Each value equals the constant's ordinal, which is what EnumHelper.fromInt matches on.
 */
enum class TimeFormatType constructor(val value: Int) {
    /**
     * 24H 分
     */
    HH24mm(0),

    /**
     * hh 分
     */
    hhmm(1),
}
