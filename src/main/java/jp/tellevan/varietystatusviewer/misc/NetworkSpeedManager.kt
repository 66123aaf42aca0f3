package jp.tellevan.varietystatusviewer.misc

import android.net.TrafficStats
import android.os.SystemClock

/**
 * Measures device-wide traffic in bytes per second between two getSpeed calls.
 */
class NetworkSpeedManager {

    class Speed(val upSpeed: Long, val downSpeed: Long)

    private var _lastTxBytes = TrafficStats.UNSUPPORTED.toLong()
    private var _lastRxBytes = TrafficStats.UNSUPPORTED.toLong()
    private var _lastTime = 0L
    private var _hasLast = false

    /**
     * The first call only records the counters and gives 0 for both directions.
     */
    fun getSpeed(): Speed {
        val now = SystemClock.elapsedRealtime()
        val tx = TrafficStats.getTotalTxBytes()
        val rx = TrafficStats.getTotalRxBytes()
        val elapsed = now - _lastTime

        val speed = if (!_hasLast || elapsed <= 0) Speed(0, 0)
        else Speed(perSecond(_lastTxBytes, tx, elapsed), perSecond(_lastRxBytes, rx, elapsed))

        _lastTxBytes = tx
        _lastRxBytes = rx
        _lastTime = now
        _hasLast = true
        return speed
    }

    /**
     * An unsupported counter or one that went backwards (e.g. after a reset) gives 0.
     */
    private fun perSecond(before: Long, after: Long, elapsedMillis: Long): Long {
        if (before < 0 || after < 0 || after < before) {
            return 0
        }
        return (after - before) * 1000 / elapsedMillis
    }
}
