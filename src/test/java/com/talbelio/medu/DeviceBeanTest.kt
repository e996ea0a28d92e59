/*
 * Checks DeviceBean's five-reading window. After -20 and four readings of -40, the mean is -180/5
 * = -36 and the max is -20. A sixth reading of -1000 drops the -20, giving -1160/5 = -232 and a
 * max of -40.
 */
package com.talbelio.medu

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class DeviceBeanTest {

    @Test
    fun stableAndMaxRssiFollowTheLastFiveReadings() {
        val bean = DeviceBean(ShadowBluetoothDevice.newInstance("00:11:22:33:44:10"), -20)
        repeat(4) { bean.setRssi(-40) }
        assertEquals(-36, bean.getStableRssi())
        assertEquals(-20, bean.getMaxRssi())

        bean.setRssi(-1000)
        assertEquals(-232, bean.getStableRssi())
        assertEquals(-40, bean.getMaxRssi())
        assertEquals(-1000, bean.getRssi())
    }
}
