/*
 * Two color helpers built on android.graphics.Color.
 */
package jp.tellevan.varietystatusviewer.misc

import android.graphics.Color

/**
 * 色操作に関するユーティリティ
 */
class ColorUtil {
    companion object {

        /**
         * colorを半透明にする
         * @param color 半透明にする色
         * @param alpha  透過度（0-255）
         */
        fun getColorWithAlpha(color: Int, alpha: Int): Int {
            // Keeps red, green and blue and drops the old alpha, so 0x80FF8800 with alpha 255
            // gives 0xFFFF8800.
            return Color.argb(
                alpha,
                color and 0xff0000 shr 16,
                color and 0x00ff00 shr 8,
                color and 0x0000ff
            )
        }

        fun getDarkColor(baseColor: Int): Int {
            val hsvForegroundColor = floatArrayOf(0f, 0f, 0f)
            Color.colorToHSV(baseColor, hsvForegroundColor)
            // Halving the HSV value turns 0.8 into 0.4 while hue and saturation stay.
            hsvForegroundColor[2] *= 0.5f
            return Color.HSVToColor(hsvForegroundColor)
        }
    }
}
