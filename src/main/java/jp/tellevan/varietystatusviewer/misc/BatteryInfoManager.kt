/*
 * Tracks the current battery charge as a fraction, fed by a receiver for battery-changed
 * broadcasts. That receiver is registered once, when instance() first builds the shared object.
 */
package jp.tellevan.varietystatusviewer.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

// SINGLETON
class BatteryInfoManager private constructor(context: Context) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                val maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
                val battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                // Level over scale, so level 45 on scale 100 gives 0.45.
                currentLevel = battery / maxLevel.toFloat()
            }
        }
    }

    /**
     * 0.0 - 1.0
     */
    var currentLevel = 1.0f
        private set

    /**
     * Truncates to a whole percent: 0.456 gives 45.
     */
    val currentLevelInt: Int get() {
        return (currentLevel * 100).toInt()
    }

    init {

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)

        context.registerReceiver(receiver, filter)
    }

    companion object {

        private var _instance: BatteryInfoManager? = null

        /**
         * Synchronized so concurrent first calls build one instance; the context passed by later
         * calls is unused.
         */
        @Synchronized
        fun instance(context: Context): BatteryInfoManager {
            if (_instance == null) {
                _instance = BatteryInfoManager(context)
            }
            return _instance!!
        }
    }
}
