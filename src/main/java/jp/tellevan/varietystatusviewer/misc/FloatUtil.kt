package jp.tellevan.varietystatusviewer.misc

import java.util.Locale

class FloatUtil {
    companion object {

        /**
         * Fixed number of decimal digits with a '.' separator whatever the device locale, so
         * 0.9f with 2 digits gives "0.90".
         */
        fun toString(value: Float, digits: Int): String {
            return String.format(Locale.US, "%.${digits.coerceAtLeast(0)}f", value)
        }
    }
}
