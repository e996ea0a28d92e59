/*
 * Drives the app's launcher screen under Robolectric with the Bluetooth shadows. It feeds fake LE
 * scan results and GATT state changes, then checks the text, step panels, popups and started
 * activities that follow. Each test starts through launch(), which sets the adapter's enabled
 * state before the activity is created. Because frames are paused, each test moves the main looper
 * forward only through idle(). Scan results reach BluetoothAdapter_BLE through the callbacks
 * registered on the shadow scanner, so a running scan shows as one callback and a stopped one as
 * none.
 */
package com.talbelio.medu

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var controller: ActivityController<out Activity>

    /** Frames follow the clock, so that the looping dot animations advance only as the tests idle. */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun finishScreen() {
        // Null-safe, so teardown still works for a test whose screen has already finished or never
        // set the instance.
        ConnectActivity.instance?.finish()
    }

    /** Starts the manifest's launcher activity as Android does, and lets its posted search run. */
    private fun launch(bluetoothOn: Boolean = true): Activity {
        shadowOf(adapter).setEnabled(bluetoothOn)
        // The !! makes the test fail at once when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(activityClass, intent).setup()
        idle(50)
        return controller.get()
    }

    /** Runs the main looper for that long in 10 ms steps: one long idleFor can leave posts queued behind a frame. */
    private fun idle(millis: Long) {
        // Integer division: 50 gives five steps and 10000 a thousand, while anything under 10 runs
        // no step at all.
        repeat((millis / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    private fun device(address: String, name: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        return device
    }

    /** Feeds one scan result to the scans that are running. */
    private fun scan(device: BluetoothDevice, rssi: Int) {
        // There is no scan record and the timestamp is zero, because the scan callback reads only
        // the device's name and address and the RSSI.
        val result = ScanResult(device, null, rssi, 0L)
        for (callback in scanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /**
     * Stopping a scan removes its callback from the shadow scanner, so an empty list means no scan
     * is running.
     */
    private fun scanCallbacks() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun text(activity: Activity) = activity.findViewById<TextView>(R.id.connect_textView).text.toString()

    private fun connectCloseDevice(activity: Activity): BluetoothDevice {
        val close = device("00:11:22:33:44:01", "Makeblock_LE01")
        // A reading of -30 is expected to start a connection. connect() calls stopDiscovery before
        // posting event 3, which is why no scan callback is left afterwards.
        scan(close, -30)
        idle(200)
        assertEquals(activity.getString(R.string.ble_connecting), text(activity))
        assertTrue(scanCallbacks().isEmpty())
        return close
    }

    @Test
    fun startShowsStepOneAndOpensTheGuide() {
        val activity = launch()

        assertEquals(activity.getString(R.string.ble_close_device_android), text(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connect_step_1_2).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connect_step_3_4_5).visibility)
        // Launch leaves exactly one scan running.
        assertEquals(1, scanCallbacks().size)

        activity.findViewById<View>(R.id.connect_layout_right).performClick()
        // nextStartedActivity removes the intent it returns, so each started activity is checked
        // only once.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ConnectGuideBleActivity::class.java.name, started.component!!.className)
        val guide = Robolectric.buildActivity(ConnectGuideBleActivity::class.java, started).setup().get()
        val guideText = guide.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(guide.getString(R.string.connect_guide_text), guideText.text.toString())

        activity.onBackPressed()
        // Back is handled without finishing the screen.
        assertFalse(activity.isFinishing)

        // Back from the guide, with the scan still running, a device held close is connected to.
        controller.pause().stop().restart().start().resume()
        // Idling after the lifecycle calls lets work posted on resume run before the close device
        // is scanned.
        idle(50)
        connectCloseDevice(activity)
    }

    @Test
    fun deviceHeldCloseIsConnectedAndTheScreenFinishes() {
        val activity = launch()
        val close = connectCloseDevice(activity)

        // Status 0 with STATE_CONNECTED makes connect()'s callback post event 6, and the screen is
        // expected to be finishing 10 ms later.
        shadowOf(close).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        idle(10)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dotsFadeInOneAfterAnother() {
        val activity = launch()
        connectCloseDevice(activity)

        val dots = listOf(
            R.id.connect_step_3_dot0, R.id.connect_step_3_dot1, R.id.connect_step_3_dot2,
            R.id.connect_step_3_dot3, R.id.connect_step_3_dot4
        ).map { activity.findViewById<View>(it) }
        for (i in dots.indices) {
            var ticks = 0
            // Each dot gets at most 100 waits of 20 ms, two seconds in all, so a dot that never
            // fades in fails the assertion below instead of looping forever.
            while (dots[i].alpha == 0f && ticks++ < 100) {
                idle(20)
            }
            assertTrue(dots[i].alpha > 0f)
            // Every later dot must still be fully transparent, which is what proves the dots
            // appear in order.
            assertTrue(dots.drop(i + 1).all { it.alpha == 0f })
        }
    }

    @Test
    fun deviceNearButNotCloseShowsFound() {
        val activity = launch()
        // At -45 the device is reported as found, but no connection starts, so scanning goes on.
        scan(device("00:11:22:33:44:02", "Makeblock_LE02"), -45)
        idle(200)

        assertEquals(activity.getString(R.string.ble_device_found), text(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connect_step_2).visibility)
        assertFalse(scanCallbacks().isEmpty())
    }

    @Test
    fun deviceCloseOnlyByItsLatestReadingShowsStepThreeWithoutConnecting() {
        val activity = launch()
        val near = device("00:11:22:33:44:05", "Makeblock_LE05")
        // The readings -45, -45, -45 and -20 give a stable RSSI of -155/4 = -38.75, rounded to
        // -39, while the max is -20.
        repeat(3) { scan(near, -45) }
        scan(near, -20)
        idle(200)
        assertEquals(activity.getString(R.string.ble_connecting), text(activity))

        // Its max RSSI of -20 keeps step 3 once it is merely near again.
        scan(near, -45)
        idle(200)
        assertEquals(activity.getString(R.string.ble_connecting), text(activity))
        // The device has no BluetoothGatt, which shows connectGatt was never called for it.
        assertTrue(shadowOf(near).bluetoothGatts.isEmpty())
        assertFalse(scanCallbacks().isEmpty())
    }

    @Test
    fun deviceListShowsDevicesAndConnectsToTheTappedOne() {
        val activity = launch()
        val first = device("00:11:22:33:44:03", "Makeblock_LE03")
        val second = device("00:11:22:33:44:04", "Makeblock_Car")
        scan(first, -70)
        scan(second, -66)

        activity.findViewById<View>(R.id.connect_step_0_img).performClick()
        idle(200)
        val popup = shadowOf(app).latestPopupWindow
        val list = popup.contentView.findViewById<ListView>(R.id.connect_devices_list)
        // Rows follow the order in which devices were first seen, which the LinkedHashMap in
        // BluetoothAdapter_BLE keeps, so row 1 is the second device.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("Car", row.findViewById<TextView>(R.id.list_item_device_name).text.toString())
        // A single reading of -66 gives 10^((-59 + 66) / 20) = 10^0.35, about 2.24 m, shown to one
        // decimal.
        assertEquals("2.2m", row.findViewById<TextView>(R.id.list_item_device_distance).text.toString())
        assertEquals("03", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.list_item_device_name).text.toString())

        list.performItemClick(row, 1, 1L)
        assertFalse(popup.isShowing)
        assertEquals(activity.getString(R.string.ble_connecting), text(activity))
        // Only the tapped device gets a GATT connection.
        assertEquals(1, shadowOf(second).bluetoothGatts.size)
        assertTrue(shadowOf(first).bluetoothGatts.isEmpty())
    }

    @Test
    fun failedAttemptResumesScanning() {
        val activity = launch()
        val close = connectCloseDevice(activity)

        // Status 133 with STATE_DISCONNECTED, before any connect, makes the callback close the
        // GATT and post event 7. The screen then scans again with one callback.
        shadowOf(close).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        idle(10)
        assertEquals(1, scanCallbacks().size)
        assertEquals(activity.getString(R.string.ble_close_device_android), text(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun lostConnectionShowsDisconnectedThenSearchesAgain() {
        val activity = launch()
        val close = connectCloseDevice(activity)
        // Past the 10 s timeout the screen searches again, no longer waits for this connection
        // and stays open.
        idle(10000)
        assertEquals(1, scanCallbacks().size)
        assertEquals(activity.getString(R.string.ble_close_device_android), text(activity))
        // This late connection still posts event 6, yet the screen stays open.
        shadowOf(close).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        assertFalse(activity.isFinishing)

        // A disconnect after a connect posts event 5, which the screen shows as the disconnected
        // text; 1200 ms later it is searching again.
        shadowOf(close).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(activity.getString(R.string.ble_search_disconnected), text(activity))
        idle(1200)
        assertEquals(1, scanCallbacks().size)
        assertEquals(activity.getString(R.string.ble_close_device_android), text(activity))
        // Its window holds five close readings again, so it is connected to once more.
        repeat(5) { scan(close, -30) }
        idle(200)
        assertEquals(activity.getString(R.string.ble_connecting), text(activity))
        assertTrue(scanCallbacks().isEmpty())
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        // Registers an activity that answers ACTION_REQUEST_ENABLE, so that the enable request
        // resolves and is started for a result.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("android", "RequestEnable"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("android", "RequestEnable"),
            IntentFilter(BluetoothAdapter.ACTION_REQUEST_ENABLE).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        val activity = launch(bluetoothOn = false)

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
    }

    @Test
    fun bluetoothOffWithNoEnableRequestOffersTheSettings() {
        // Here no activity answers the enable request, and the screen is expected to show a
        // settings dialog instead.
        val activity = launch(bluetoothOn = false)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.ble_setting_open), shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        // The dialog's positive button opens the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
