package com.talbelio.medu

/**
 * Posted by BluetoothAdapter_BLE on EventBus's default bus. Event codes: 3 a connection attempt
 * has started, 5 a connected device was lost, 6 the device is connected, 7 the attempt failed,
 * 8 Bluetooth is off.
 */
class SearchEvent(val eventType: Int)
