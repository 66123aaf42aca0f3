/*
 * Holds a start and end time of day as four integer fields and converts between them and text.
 * createFromString parses an "HH:mm-HH:mm" string, toTimeString writes that same compact form
 * back, and toDisplayTimeString writes it with spaces around the dash for display.
 */
package jp.tellevan.varietystatusviewer.entities

class TimeFromToData {
    var fromHour = 0
    var fromMin = 0
    var toHour = 0
    var toMin = 0

    companion object {
        /**
         * "21:30-06:30" といった文字列から TimeFromToData オブジェクトを生成します。
         */
        fun createFromString(fromToString: String?): TimeFromToData {
            val ret = TimeFromToData()

            // A null or empty string gives all four fields zero, which formats as 00:00-00:00.
            if (fromToString.isNullOrEmpty()) {
                ret.fromHour = 0
                ret.fromMin = 0
                ret.toHour = 0
                ret.toMin = 0
                return ret
            }

            // The dash splits start from end, and each part is then read by fixed positions: hour
            // from characters 0-1 and minute from 3-4, so "21:30-06:30" gives 21, 30, 6 and 30.
            val fromStr = fromToString.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            val toStr = fromToString.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            var str: String

            // 時
            str = fromStr.substring(0, 2)
            ret.fromHour = Integer.parseInt(str)


            // 分
            str = fromStr.substring(3, 5)
            ret.fromMin = Integer.parseInt(str)


            // 時
            str = toStr.substring(0, 2)
            ret.toHour = Integer.parseInt(str)

            // 分
            str = toStr.substring(3, 5)
            ret.toMin = Integer.parseInt(str)

            return ret
        }
    }

    fun toTimeString(): String {
        val ret = StringBuffer()

        // Each field is zero-padded to two digits, so hour 6 and minute 5 print as 06:05.
        ret.append(String.format("%02d", fromHour))
            .append(":")
            .append(String.format("%02d", fromMin))
            .append("-")
            .append(String.format("%02d", toHour))
            .append(":")
            .append(String.format("%02d", toMin))

        return ret.toString()
    }

    fun toDisplayTimeString(): String {
        val ret = StringBuffer()

        ret.append(String.format("%02d", fromHour))
            .append(":")
            .append(String.format("%02d", fromMin))
            .append(" - ")
            .append(String.format("%02d", toHour))
            .append(":")
            .append(String.format("%02d", toMin))

        return ret.toString()
    }

}
