package com.talbelio.medu

import android.bluetooth.BluetoothDevice

import kotlin.math.roundToInt

/**
 * A device seen while scanning, with its last few RSSI readings.
 */
class DeviceBean(val bluetoothDevice: BluetoothDevice, rssi: Int) {

    /**
     * Metres, estimated from the stable RSSI.
     */
    var distance: Float = 0.0f
    var updateTime: Long = 0L

    private val readings = ArrayList<Int>()

    init {
        setRssi(rssi)
    }

    fun getRssi(): Int = readings.last()

    /**
     * Records a reading. Only the last STABLE_COUNT readings are kept.
     */
    fun setRssi(rssi: Int) {
        readings.add(rssi)
        if (readings.size > STABLE_COUNT) {
            readings.removeAt(0)
        }
    }

    /**
     * The mean of the kept readings, so that one strong or weak reading does not decide alone.
     */
    fun getStableRssi(): Int = readings.average().roundToInt()

    fun getMaxRssi(): Int = readings.max()

    companion object {
        private const val STABLE_COUNT = 5
    }
}
