/*
 * Runs a Bluetooth LE connect screen that polls the device list from BluetoothAdapter_BLE every
 * 200 ms and shows progress as numbered steps 1 to 5. In proximity mode the poll connects by
 * itself to a single device close enough by RSSI, and in list mode the user picks a device from a
 * popup. EventBus SearchEvents then drive the rest: a connection timeout, a disconnect followed by
 * a restart, finishing on success, resuming the scan, and asking for Bluetooth to be enabled.
 * isConnecting is shared by the poll, the event handler and the list click, and stops the poll
 * while a connection is pending. onCreate() must register with EventBus before discovery starts in
 * onResume(), and finish() or onDestroy() undo that registration.
 */
package com.talbelio.medu

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.percent.PercentFrameLayout
import android.support.percent.PercentRelativeLayout
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import kotlin.math.max
import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConnectActivity : Activity() {

    /* ===================== States ===================== */

    companion object {
        /**
         * Set in onCreate() and cleared in finish(), so it is not cleared when the screen is
         * destroyed without finishing.
         */
        var instance: ConnectActivity? = null
        /**
         * Only reset here, in finish().
         */
        var hasShow = false
    }

    /**
     * Request code that onActivityResult() matches against the Bluetooth enable request.
     */
    private val REQUEST_ENABLE_BT = 2

    /**
     * While false, onResume() starts discovery even if the adapter does not report being enabled;
     * it is cleared again after a disconnect and after the enable request is launched.
     */
    private var hasInit = false

    /**
     * Long and short screen sides in pixels, taken in onCreate() whatever the current rotation,
     * and used by the percent helpers at the end of the class.
     */
    var SCREEN_WIDTH = 0
    var SCREEN_HEIGHT = 0

    /**
     * Starts at -1 so that the first updateToStep(1) call always applies the layout.
     */
    private var currentStep = -1
    private var isListMode = false
    private var isConnecting = false

    /**
     * Last device that passed the closest test, used by updateState() to decide whether step 2 may
     * be shown.
     */
    private var lastClosestDevice: DeviceBean? = null
    private var retryRequestCount = 0

    /* ===================== Runnables ===================== */

    private val mHandler = Handler()
    /**
     * Rebuilt on every resetRunnable() call, and removeCallbacks() matches by instance, so
     * stopRunnable() must run before resetRunnable() or the old loop would stay posted with no way
     * to remove it.
     */
    private var mDetectDistanceRunnable: Runnable? = null
    private var mTimeOutCancelRunnable: Runnable? = null

    /* ===================== Popup ===================== */

    private var deviceListPopupWindow: PopupWindow? = null
    /**
     * The popup content is inflated once in showList(); the poll binds devicesListView from it
     * later.
     */
    private var devicesListViewLayout: View? = null
    private var devices: ArrayList<DeviceBean>? = null
    private var devicesListView: ListView? = null

    /* ===================== ListView Adapter ===================== */

    private var devicesListAdapter: BaseAdapter = object : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are reused, so every branch below writes both text views to avoid showing stale
            // values.
            val convertView = convertView ?: layoutInflater.inflate(R.layout.devices_list_item, null)
            val device = devices?.get(position)

            device?.let { d ->
                if (d.distance > 0.0f) {
                    // The distance is truncated to one decimal, not rounded: 2.37 gives 2 and
                    // (0.37 * 10).toInt() = 3, so the row shows "2.3m".
                    val distanceInt = d.distance.toInt()
                    val distanceFloat = ((d.distance - d.distance.toInt()) * 10.0f).toInt()
                    val distanceStr = "$distanceInt.$distanceFloat" + "m"
                    convertView.findViewById<TextView>(R.id.list_item_device_distance).text = distanceStr
                } else {
                    // A distance of zero or less clears the text.
                    convertView.findViewById<TextView>(R.id.list_item_device_distance).text = ""
                }

                var deviceName = d.bluetoothDevice.name
                // The match here ignores case, but the replacements below are case-sensitive.
                if (
                    deviceName.equals("Makeblock", ignoreCase = true) ||
                    deviceName.equals("Makeblock_LE", ignoreCase = true)
                ) {
                    deviceName = "Makeblock"
                } else {
                    // "Makeblock_LE" is removed first so that "Makeblock_LE1234" becomes "1234";
                    // in the opposite order it would become "LE1234".
                    deviceName = deviceName.replace("Makeblock_LE", "", false)
                    deviceName = deviceName.replace("Makeblock_", "", false)
                }
                convertView.findViewById<TextView>(R.id.list_item_device_name).text = deviceName
            }
            return convertView
        }

        // Reads the same devices snapshot that getCount() sizes and that the item click uses.
        override fun getItem(position: Int): Any = devices!![position]
        override fun getItemId(position: Int): Long = position.toLong()
        // Zero before the first poll has stored a list.
        override fun getCount(): Int = devices?.size ?: 0
    }

    /* ===================== Activity Lifecycle ===================== */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_connect)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // Taking max and min makes SCREEN_WIDTH the long side in both portrait and landscape.
        SCREEN_WIDTH = max(dm.widthPixels, dm.heightPixels)
        SCREEN_HEIGHT = min(dm.widthPixels, dm.heightPixels)

        // Registered before discovery starts, so the search events raised by the first scan are
        // received.
        EventBus.getDefault().register(this)

        hasInit = false
        setupView()
        instance = this
    }

    /**
     * Removes pending posts of both runnables; the instances themselves are kept.
     */
    private fun stopRunnable() {
        mHandler.removeCallbacks(mDetectDistanceRunnable)
        mHandler.removeCallbacks(mTimeOutCancelRunnable)
    }

    private fun resetRunnable() {

        // Each pass does nothing and does not repost while isConnecting is true, so a connect
        // attempt ends the loop, and it must be started again through resetRunnable().
        mDetectDistanceRunnable = object : Runnable {
            override fun run() {

                if (!isConnecting) {

                    if (isListMode) {

                        val devices = BluetoothAdapter_BLE.getInstance().getDevices()

                        // The list view is bound on the first pass after showList() has inflated
                        // the popup, and it stays bound afterwards.
                        if (devicesListView == null && devicesListViewLayout != null) {
                            this@ConnectActivity.devices = devices
                            devicesListView = devicesListViewLayout!!.findViewById(R.id.connect_devices_list)
                            devicesListView!!.setAdapter(devicesListAdapter)

                            devicesListView!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                    // Step 3 is shown before the isConnecting check, so a second
                                    // tap during a pending connect leaves the screen at step 3.
                                    updateToStep(3)
                                    // Connect to the device selected from the list.
                                    if (!isConnecting) {
                                        isConnecting = true
                                        if (deviceListPopupWindow != null) {
                                            // Dismissing the popup runs onHideList(), which leaves
                                            // list mode before connect() is called.
                                            deviceListPopupWindow!!.dismiss()
                                        }
                                        BluetoothAdapter_BLE.getInstance().connect(this@ConnectActivity.devices!!.get(position))
                                    }
                                }
                            })

                        } else {
                            // Only a change in the number of devices refreshes the adapter.
                            if (devices.size != devicesListAdapter.getCount()) {
                                this@ConnectActivity.devices = devices
                                devicesListAdapter.notifyDataSetChanged()
                            }
                        }

                    } else {

                        var devices = BluetoothAdapter_BLE.getInstance().getDevices()

                        // Keep devices with a strong enough signal that were seen recently.
                        val filteredDevices = devices
                            .filter { it.getStableRssi() >= -50 }
                            .filter { System.currentTimeMillis() - it.updateTime < 5000 }

                        var closestCount = 0
                        var closerCount = 0
                        var closestDevice: DeviceBean? = null

                        for (item in filteredDevices) {
                            // A device counts as closest when its stable RSSI is at least -32 or
                            // its raw RSSI is above -25. For example, stable -40 with raw -30 only
                            // counts as closer, while stable -40 with raw -20 counts as closest.
                            // Every filtered device adds to closerCount.
                            if (item.getStableRssi() < -32 && item.getRssi() <= -25) {
                                closerCount++
                            } else {
                                // With several qualifying devices, the last one in list order is
                                // kept.
                                closestDevice = item
                                closestCount++
                                closerCount++
                                lastClosestDevice = closestDevice
                            }
                        }

                        updateState(closestCount, closerCount, closestDevice)
                    }

                    // Reposting at the end of the pass keeps one chain per runnable instance,
                    // running every 200 ms.
                    mHandler.postDelayed(mDetectDistanceRunnable, 200)
                }
            }
        }

        if (mDetectDistanceRunnable != null) {
            // Runs the first pass right away on the calling thread, and that pass posts the next
            // one.
            mDetectDistanceRunnable!!.run()
        }

        // Posted on event 3 and removed by stopRunnable() or finish().
        mTimeOutCancelRunnable = object : Runnable {
            override fun run() {
                isConnecting = false
                // The loop ended itself while connecting and connect() stopped the scan, so both
                // start again.
                search_startDiscovery()
            }
        }
    }

    private fun setupView() {

        // The right panel opens the connect guide screen.
        findViewById<PercentRelativeLayout>(R.id.connect_layout_right).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                jumpToConnectGuide()
            }
        })
        findViewById<PercentRelativeLayout>(R.id.connect_step_0_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The popup is shown first; the poll binds and fills its list on its next pass
                // while isListMode is true.
                showList()
                isListMode = true
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Discovery runs on the first resume, and later only when the adapter is enabled or
        // hasInit was cleared.
        if (!hasInit || BluetoothAdapter_BLE.getInstance().isEnable()) {
            // The 10 ms post lets this resume finish before discovery starts.
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    // onStop() removed the detection loop, and search_startDiscovery() leaves it
                    // as it is while discovery runs, so the loop is restarted here then.
                    if (BluetoothAdapter_BLE.getInstance().isDiscovering()) {
                        stopRunnable()
                        resetRunnable()
                    }
                    search_startDiscovery()
                }
            }, 10)
        }

        // Every resume shows step 1 again, whatever step was shown before.
        updateToStep(1)
        hasInit = true
    }

    override fun onStop() {
        // Only the poll is removed, so a pending connection timeout can still fire while stopped.
        mHandler.removeCallbacks(mDetectDistanceRunnable)
        super.onStop()
    }

    fun updateState(closestCount: Int, closerCount: Int, closestDevice: DeviceBean?) {
        if (!isConnecting) {
            // Only exactly one closest device leads to step 3; two or more fall through to the
            // closer branch.
            if (closestCount == 1) {
                var rssi = closestDevice?.getStableRssi()

                updateToStep(3)

                // A device picked through its raw RSSI alone still shows step 3 without
                // connecting. For example, stable -40 with raw -20 shows step 3, and the
                // connection waits until the stable value reaches -32.
                if (rssi != null && rssi >= -32 && !isConnecting) {
                    isConnecting = true
                    // The value passed here, -1000, is below every threshold used by the poll.
                    closestDevice?.setRssi(-1000)
                    BluetoothAdapter_BLE.getInstance().connect(closestDevice)
                }

            } else {
                if (closerCount > 0) {
                    // Step 2 stays hidden while the last closest device has ever reached -32, and
                    // the step stays as it was.
                    if (lastClosestDevice == null || lastClosestDevice!!.getMaxRssi() < -32) {
                        updateToStep(2)
                    }
                } else {
                    updateToStep(1)
                }
            }
        }
    }

    private fun updateToStep(step: Int) {
        // Repeated calls with the same step, as the poll makes every 200 ms, cost nothing.
        if (currentStep != step) {
            currentStep = step

            val connect_step_1_2 = findViewById<PercentRelativeLayout>(R.id.connect_step_1_2)
            when (step) {
                // Steps 1 and 2 share one panel, and step 2 adds one image on top of it; steps 3
                // to 5 share the other panel.
                1, 2 -> connect_step_1_2.visibility = View.VISIBLE
                else -> connect_step_1_2.visibility = View.GONE
            }

            val connect_step_2_view = findViewById<ImageView>(R.id.connect_step_2)
            when (step) {
                2 -> connect_step_2_view.visibility = View.VISIBLE
                else -> connect_step_2_view.visibility = View.GONE
            }

            val connect_step_3_4_5 = findViewById<PercentRelativeLayout>(R.id.connect_step_3_4_5)
            when (step) {
                3, 4, 5 -> connect_step_3_4_5.visibility = View.VISIBLE
                else -> connect_step_3_4_5.visibility = View.GONE
            }

            val connect_step_3 = findViewById<PercentFrameLayout>(R.id.connect_step_3)
            when (step) {
                3 -> connect_step_3.visibility = View.VISIBLE
                else -> connect_step_3.visibility = View.GONE
            }

            val connect_step_4_5 = findViewById<PercentFrameLayout>(R.id.connect_step_4_5)
            when (step) {
                4, 5 -> connect_step_4_5.visibility = View.VISIBLE
                else -> connect_step_4_5.visibility = View.GONE
            }

            val connect_step_4_5_connect_img_view = findViewById<ImageView>(R.id.connect_step_4_5_connect_img)
            when (step) {
                4 -> connect_step_4_5_connect_img_view.setImageResource(R.drawable.connect_connect)
                5 -> connect_step_4_5_connect_img_view.setImageResource(R.drawable.connect_disconnect)
                else -> connect_step_4_5_connect_img_view.setImageResource(0)
            }
            when (step) {
                4, 5 -> connect_step_4_5_connect_img_view.visibility = View.VISIBLE
                else -> connect_step_4_5_connect_img_view.visibility = View.GONE
            }

            val connect_step_4_state_img_view = findViewById<ImageView>(R.id.connect_step_4_state_img)
            when (step) {
                4 -> connect_step_4_state_img_view.visibility = View.VISIBLE
                else -> connect_step_4_state_img_view.visibility = View.INVISIBLE
            }

            val connect_textView = findViewById<FitHeightTextView>(R.id.connect_textView)
            when (step) {
                1 -> connect_textView.setText(R.string.ble_close_device_android)
                2 -> connect_textView.setText(R.string.ble_device_found)
                3 -> connect_textView.setText(R.string.ble_connecting)
                4 -> connect_textView.setText(R.string.ble_connect_success)
                5 -> connect_textView.setText(R.string.ble_search_disconnected)
                else -> connect_textView.setText(R.string.ble_close_device_android)
            }

            when (step) {
                // The dots animate only while step 3 is shown; switching to any other step stops
                // them.
                3 -> {
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot0).startAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot1).startAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot2).startAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot3).startAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot4).startAnimation()
                }
                else -> {
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot0).stopAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot1).stopAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot2).stopAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot3).stopAnimation()
                    findViewById<AlphaAnimationImageView>(R.id.connect_step_3_dot4).stopAnimation()
                }
            }
        }
    }

    /**
     * Delivered on the main thread, the same one the Handler runs on, so the shared flags are not
     * touched from two threads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothSearchEvent(event: SearchEvent) {
        when (event.eventType) {
            3 -> {
                // Start or reset connection timeout.
                mHandler.removeCallbacks(mTimeOutCancelRunnable)
                // Each new event 3 pushes the 10 s timeout back, so the timeout fires 10 s after
                // the last one.
                mHandler.postDelayed(mTimeOutCancelRunnable, 10000)
            }
            5 -> {
                isConnecting = false

                // Show the disconnected state, then restart searching shortly after.
                stopRunnable()
                updateToStep(5)
                // Step 5 is shown for one second; then onResume() runs with hasInit cleared, which
                // restarts discovery and shows step 1.
                mHandler.postDelayed(object : Runnable {
                    override fun run() {
                        hasInit = false
                        onResume()
                    }
                }, 1000)
            }
            6 -> {
                // Finish once the pending connection completes.
                if (isConnecting) {
                    isConnecting = false
                    finish()
                }
            }
            7 -> {
                // Resume scanning for devices.
                isConnecting = false
                BluetoothAdapter_BLE.getInstance().startDiscovery()
                // The posted call runs after the synchronous restart below, and skips its own
                // restart if discovery is already running by then.
                mHandler.post(object : Runnable {
                    override fun run() {
                        search_startDiscovery()
                    }
                })
                stopRunnable()
                // Restart distance detection.
                resetRunnable()
            }
            8 -> {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                val cn = enableBtIntent.resolveActivity(getPackageManager())
                // No activity can handle the enable request, so the user is sent to Bluetooth
                // settings instead.
                if (cn == null) {
                    search_showGoToSettingDialog()
                } else {
                    try {
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
                        // Cleared so that the onResume() after returning from the request starts
                        // discovery.
                        hasInit = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                        search_showGoToSettingDialog()
                    }
                }
            }
        }
    }

    /**
     * If discovery is already running, the current poll is left as it is; otherwise both the poll
     * and discovery are restarted.
     */
    fun search_startDiscovery() {
        if (!BluetoothAdapter_BLE.getInstance().isDiscovering()) {
            stopRunnable()
            resetRunnable()

            BluetoothAdapter_BLE.getInstance().startDiscovery()
        }
    }

    private fun search_showGoToSettingDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.ble_setting_open)
            .setPositiveButton(
                R.string.control_confirm,
                object : DialogInterface.OnClickListener {
                    // Only the positive button opens the system Bluetooth settings; the negative
                    // button just closes the dialog.
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    }
                }
            )
            .setNegativeButton(R.string.control_cancel, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {

            } else if (resultCode == Activity.RESULT_CANCELED) {

            } else {

            }
        }
    }

    private fun jumpToConnectGuide() {
        startActivity(Intent(this, ConnectGuideBleActivity::class.java))
    }

    override fun onBackPressed() {
        // Do not respond to the back button.
        return
    }

    /**
     * EventBus registration from onCreate() is undone here, and in onDestroy() when the screen is
     * destroyed without finishing.
     */
    override fun finish() {
        EventBus.getDefault().unregister(this)
        // A pending timeout would otherwise restart discovery after the screen has closed.
        mHandler.removeCallbacks(mTimeOutCancelRunnable)
        instance = null
        hasShow = false
        super.finish()
    }

    override fun onDestroy() {
        // finish() may already have unregistered this screen, so it is checked first.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Passing null removes every pending post on this Handler: the poll, the timeout, the 10
        // ms resume start and the 1 s restart.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun showList() {
        // The popup and its listeners are built once; later calls only show it again.
        if (deviceListPopupWindow == null) {
            devicesListViewLayout = layoutInflater.inflate(R.layout.popup_devices_list, null)

            if (devicesListViewLayout != null) {
                val searchList = devicesListViewLayout!!.findViewById<View>(R.id.connect_refresh_list)
                if (searchList != null) {
                    searchList.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Restarts discovery only if it is not running, then runs one
                            // detection pass right away.
                            search_startDiscovery()
                            if (mDetectDistanceRunnable != null) {
                                mDetectDistanceRunnable!!.run()
                            }
                        }
                    })
                }
            }

            // Both sizes are fractions of the screen sides measured in onCreate(): the height of
            // the long side and the width of the short side.
            val height = getPercentWidthToPx(0.37239584f)
            val width = getPercentHeightToPx(0.75185186f)

            deviceListPopupWindow = PopupWindow(
                devicesListViewLayout,
                width,
                height,
                true
            )
            deviceListPopupWindow!!.setTouchable(true)
            deviceListPopupWindow!!.setOutsideTouchable(true)
            // With a background set, touches outside dismiss the popup, and that runs
            // onHideList().
            deviceListPopupWindow!!.setBackgroundDrawable(BitmapDrawable(resources))

            deviceListPopupWindow!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    onHideList()
                }
            })
        }

        deviceListPopupWindow!!.showAtLocation(findViewById<ImageView>(R.id.connect_img_right), Gravity.TOP or Gravity.LEFT, getPercentWidthToPx(0.28854167f), getPercentHeightToPx(0.19629629f))

        var lp = getWindow().getAttributes()
        // Dims the screen behind the popup; onHideList() restores full opacity.
        lp.alpha = 0.6f
        getWindow().setAttributes(lp)
    }

    private fun onHideList() {
        // Without list mode, the next poll goes back to proximity detection and auto-connect.
        isListMode = false

        var lp = getWindow().getAttributes()
        lp.alpha = 1f

        getWindow().setAttributes(lp)
    }

    /* ===================== Screen Calculation ===================== */

    fun getPercentHeightToPx(percent: Float): Int = (SCREEN_HEIGHT * percent).toInt()
    /**
     * Truncates toward zero; for example, with SCREEN_WIDTH 2000, 0.5 gives 1000.
     */
    fun getPercentWidthToPx(percent: Float): Int = (SCREEN_WIDTH * percent).toInt()
}
