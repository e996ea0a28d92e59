package com.talbelio.medu

import android.app.Activity
import android.os.Bundle

/**
 * The connection guide that ConnectActivity's right-hand panel opens.
 */
class ConnectGuideBleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_guide_ble)
    }
}
