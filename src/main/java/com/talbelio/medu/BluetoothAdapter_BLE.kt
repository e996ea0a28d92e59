package com.talbelio.medu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

import kotlin.math.pow

import org.greenrobot.eventbus.EventBus

/**
 * The app's Bluetooth LE access: scans for named devices, keeps a DeviceBean for each one and
 * connects to one over GATT. Progress is posted as SearchEvent codes on EventBus's default bus.
 */
class BluetoothAdapter_BLE private constructor(private val context: Context) {

    companion object {
        /**
         * RSSI at one metre and the path loss exponent of the log-distance model.
         */
        private const val RSSI_AT_ONE_METRE = -59
        private const val PATH_LOSS_EXPONENT = 2.0

        private var instance: BluetoothAdapter_BLE? = null

        /**
         * Called by MeduApplication at start, before any screen asks for the instance.
         */
        fun init(context: Context) {
            instance = BluetoothAdapter_BLE(context.applicationContext)
        }

        fun getInstance(): BluetoothAdapter_BLE = instance!!

        private fun distanceOf(rssi: Int): Float =
            10.0.pow((RSSI_AT_ONE_METRE - rssi) / (10.0 * PATH_LOSS_EXPONENT)).toFloat()
    }

    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /**
     * One DeviceBean a device address, in the order the devices were first seen.
     */
    private val devices = LinkedHashMap<String, DeviceBean>()
    private var discovering = false

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            if (device.name == null) {
                return
            }
            var bean = devices[device.address]
            if (bean == null) {
                bean = DeviceBean(device, result.rssi)
                devices[device.address] = bean
            } else {
                bean.setRssi(result.rssi)
            }
            bean.updateTime = System.currentTimeMillis()
            bean.distance = distanceOf(bean.getStableRssi())
        }

        override fun onScanFailed(errorCode: Int) {
            discovering = false
        }
    }

    fun isEnable(): Boolean = adapter?.isEnabled == true

    fun isDiscovering(): Boolean = discovering

    /**
     * Posts event 8 while Bluetooth is off. Otherwise starts a LE scan unless one runs.
     */
    fun startDiscovery() {
        if (!isEnable()) {
            EventBus.getDefault().post(SearchEvent(8))
            return
        }
        if (!discovering) {
            val scanner = adapter?.bluetoothLeScanner ?: return
            scanner.startScan(scanCallback)
            discovering = true
        }
    }

    private fun stopDiscovery() {
        if (discovering) {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            discovering = false
        }
    }

    /**
     * A new list on each call, so that callers can keep it as a snapshot.
     */
    fun getDevices(): ArrayList<DeviceBean> = ArrayList(devices.values)

    /**
     * Stops the scan, posts event 3 and connects. Then posts 6 once connected, 5 when a connected
     * device is lost, or 7 when the attempt ends before it connected.
     */
    fun connect(device: DeviceBean?) {
        if (device == null) {
            return
        }
        stopDiscovery()
        EventBus.getDefault().post(SearchEvent(3))

        val gatt = device.bluetoothDevice.connectGatt(context, false, object : BluetoothGattCallback() {
            private var connected = false

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true
                    EventBus.getDefault().post(SearchEvent(6))
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close()
                    EventBus.getDefault().post(SearchEvent(if (connected) 5 else 7))
                }
            }
        })
        if (gatt == null) {
            EventBus.getDefault().post(SearchEvent(7))
        }
    }
}
