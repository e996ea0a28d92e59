package com.talbelio.medu

import android.app.Application

/**
 * Creates the shared BluetoothAdapter_BLE at start and hands it the application context, which
 * it needs to open GATT connections.
 */
class MeduApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        BluetoothAdapter_BLE.init(this)
    }
}
