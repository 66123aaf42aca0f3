/*
 * Reads the current value of an indicator: the battery level from BatteryInfoManager or the Wi-Fi
 * signal scaled to 0 - 1.
 */
package jp.tellevan.varietystatusviewer.misc

import android.content.Context
import android.net.wifi.WifiManager

import jp.tellevan.varietystatusviewer.enums.IndicatorManageType

class IndicatorValueHelper {
    companion object {

        /**
         * Levels run 0 - 4, so level 3 gives 3 / 4 = 0.75.
         */
        private const val WIFI_LEVELS = 5

        /**
         * Current value of the indicator, 0.0 - 1.0.
         */
        fun getIndicatorValue(context: Context, manageType: IndicatorManageType): Float {
            // The when covers every IndicatorManageType, so a new type will not compile until it
            // gets a branch.
            return when (manageType) {
                IndicatorManageType.BatteryLevel -> BatteryInfoManager.instance(context).currentLevel
                IndicatorManageType.Wifi -> getWifiLevel(context)
            }
        }

        /**
         * Signal level in WIFI_LEVELS steps; 0 when Wi-Fi is off or not connected.
         */
        @Suppress("DEPRECATION")
        private fun getWifiLevel(context: Context): Float {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return 0f
            val info = wifiManager.connectionInfo ?: return 0f
            // A networkId of -1 means Wi-Fi is on but no network is connected.
            if (!wifiManager.isWifiEnabled || info.networkId == -1) {
                return 0f
            }
            val level = WifiManager.calculateSignalLevel(info.rssi, WIFI_LEVELS)
            return (level / (WIFI_LEVELS - 1).toFloat()).coerceIn(0f, 1f)
        }
    }
}
