/*
 * Scans for Bluetooth LE devices, lists them, reconnects on its own to a device whose address is
 * stored in the database, and opens the home screen once a connection is reported.
 * LauncherPresenter sends scan results to onGetScanResult, which feeds ScanDeviceAdapter and
 * refreshes the list through updateUI(PAIR_DEVICE). Scans are started by a reload menu item, a
 * Bluetooth-on broadcast, a granted location permission or a disconnect, and each goes through
 * checkPermissionAndScan. Event-bus subscribers handle pairing replies from the board and
 * connection-state events. State is shared with other screens through AppGlobal (connected device,
 * firmware-sending flag, board mode).
 */
package com.dalnolio.truedx.android.ui.laucher

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.MAVLink.TRUEDX.msg_trued_x_pair_device_response
import com.MAVLink.enums.TRUED_X_ERROR
import com.MAVLink.enums.TRUED_X_RESPONSE_CODE
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BLEConnectingHelper
import com.dalnolio.truedx.android.ble.BLEDataExchanger
import com.dalnolio.truedx.android.ble.BLEErrorCode
import com.dalnolio.truedx.android.ble.BLEManager
import com.dalnolio.truedx.android.ble.BoardMode
import com.dalnolio.truedx.android.event.ActivityEventState
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.event.BaseActivityEvent
import com.dalnolio.truedx.android.model.DatabaseHelper
import com.dalnolio.truedx.android.model.Device
import com.dalnolio.truedx.android.ui.about.AboutActivity
import com.dalnolio.truedx.android.ui.home.HomeActivity
import com.dalnolio.truedx.android.ui.updatefirmware.UpdateFirmwareActivity
import com.dalnolio.truedx.android.utils.AppConstant
import com.dalnolio.truedx.android.utils.SiriWaveView.SiriWaveView
import com.dalnolio.truedx.android.utils.Utils
import com.google.android.material.snackbar.Snackbar

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the view for LauncherPresenter, so every presenter callback lands in one of the
 * overrides below.
 */
class LauncherActivity : AppCompatActivity(), LauncherContract.LauncherView, View.OnClickListener {

    val TAG = LauncherActivity::class.java.simpleName
    lateinit var mPresenter: LauncherPresenter
    /**
     * Set in onCreate, onRestart and on a granted permission; a scan starts only when this and a
     * fresh permission check are both true.
     */
    private var mLocationPermissionGranted: Boolean = false

    // UI elements
    ////////////////////////////////////////////////////////////////////////////////////////////////
    internal var mDevicesListView : ListView? = null
    /**
     * Rebuilt on each PAIR_DEVICE refresh over the current device list; each row shows the
     * Device's toString text, as ArrayAdapter does by default.
     */
    internal var mBTArrayAdapter: ArrayAdapter<Device>? = null
    /**
     * Holds the scanned devices; the list view's rows and getDeviceAt positions both come from its
     * list, so they line up.
     */
    internal var mDeviceAdapter : ScanDeviceAdapter? = null
    internal var mProgressView:RelativeLayout? = null
    /**
     * The last state updateUI applied; a disconnect shows a toast only if this is not PAIR_DEVICE.
     */
    internal var mConnectionState = LauncherContract.UI_STATE.PAIR_DEVICE
    internal var mSiriWaveView: SiriWaveView?  = null
    /**
     * Created with the activity on the main thread, so the delayed auto-connect also runs on the
     * main thread.
     */
    private val mReconnectHandler = Handler()

    private lateinit var mAboutButton : Button

    override fun getContext(): Context { return this }

    /**
     * Hides the spinner whenever another window, such as a dialog or the next activity, takes
     * focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if(!hasFocus){
            mProgressView!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Only failures are handled here; a successful connect reaches the UI later through
     * DEVICE_CONNECTED.
     */
    override fun updateConnectState(code: BLEErrorCode) {
        if (code != BLEErrorCode.CONNECT_SUCCESS) updateUI(LauncherContract.UI_STATE.DEVICE_DISCONNECTED)
    }

    override fun showDeviceNotSupportBle() {
        Toast.makeText(this, resources.getString(R.string.toast_device_not_support_ble), Toast.LENGTH_SHORT).show()
    }

    override fun showDisconnected() {
        runOnUiThread {
        }
    }
    override fun enableBluetooth() {
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), AppConstant.REQUEST_ENABLE_BT)
    }

    // navigation
    override fun finishView() { finish() }
    /**
     * CLEAR_TOP together with NEW_TASK brings up HomeActivity and clears any activities above an
     * existing instance of it.
     */
    override fun navigateToHomePage() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
    override fun navigateToDownloadFirmwarePage() {
        Log.d(TAG, "[navigateToDownloadFirmwarePage]")
        startActivity(Intent(this, UpdateFirmwareActivity::class.java))
    }
    override fun navigateToAboutPage() {
        Log.d(TAG, "[navigateToAboutPage]")
        startActivity(Intent(this, AboutActivity::class.java))
    }
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.btn_about -> {
                    navigateToAboutPage()
                }
                else -> { }
            }
        }
    }
    // end navigation

    // functions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_laucher)
        // The view must be set before onViewCreate, and the adapter is built after both because it
        // takes the presenter.
        mPresenter = LauncherPresenter()
        mPresenter.setView(this)
        mPresenter.onViewCreate(applicationContext)
        mDeviceAdapter = ScanDeviceAdapter(mPresenter)

        // init ui
        mDevicesListView  =  findViewById<ListView>(R.id.devicesListView)
        mSiriWaveView = findViewById(R.id.siriWaveView)
        mProgressView = findViewById(R.id.progressIndicatorView)
        mAboutButton = findViewById(R.id.btn_about)
        mAboutButton.setOnClickListener(this)

        YoYo.with(Techniques.Bounce)
                .duration(1500)
                .repeat(YoYo.INFINITE)
                .playOn(findViewById(R.id.lb_title_scan))

        // Permission is only recorded here; no scan starts in onCreate itself.
        mLocationPermissionGranted = Utils.checkLocationPermission(this)
        // Register for broadcasts on BluetoothAdapter state change
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered here and unregistered in onDetachedFromWindow, together with the event-bus
        // subscription below.
        registerReceiver(mBroadcastReceiver, filter)
        // Registers this activity's @Subscribe methods, so pairing and connection events arrive on
        // the main thread.
        AppEventDispatcher.getInstance().register(this)
    }
    // life cycle
    ////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onRestart() {
        super.onRestart()
        mLocationPermissionGranted = Utils.checkLocationPermission(this@LauncherActivity)
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterReceiver(mBroadcastReceiver)
        AppEventDispatcher.getInstance().unregister(this)
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Hides the Bluetooth and setting items; of the items handled below, only reload starts an
        // action.
        menu?.findItem(R.id.menumain_bluetooth)?.isVisible = false
        menu?.findItem(R.id.menumain_setting)?.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Reload runs the full disconnect-and-rescan path, not only a list refresh.
            R.id.menumain_reload -> {
                checkPermissionAndScan()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter stop its work when the activity is destroyed.
        mPresenter.onViewStop()
    }

    override fun updateUI(state: LauncherContract.UI_STATE) {
        // Presenter callbacks can arrive off the main thread; on the main thread runOnUiThread
        // runs the block at once, so nested updateUI calls run before the outer one finishes.
        runOnUiThread {
            when(state){

                LauncherContract.UI_STATE.PAIR_DEVICE -> {
                    Log.d(TAG,"[updateUI] -> PAIR_DEVICE")
                    // A new adapter is built each time, so the list always shows the current
                    // device list.
                    mBTArrayAdapter = ArrayAdapter(this, R.layout.cell_items_bluetooth, mDeviceAdapter!!.getDeviceList())
                    mDevicesListView!!.adapter = mBTArrayAdapter

                    mDevicesListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The logged text comes from the row's adapter item, while the connect
                            // uses the Device at the same position in mDeviceAdapter.
                            val item = mDevicesListView!!.getItemAtPosition(position).toString()
                            val device = mDeviceAdapter!!.getDeviceAt(position)
                            Log.d(TAG, "You selected : " + item + " at: " + position + " with ID = " + id + "; deviceName = " + device?.name + " deviceAddress = " + device?.device?.address)
                            if (device != null){
                                // connect to device
                                mProgressView!!.visibility = View.VISIBLE
                                doConnect(device)
                            }
                        }
                    }
                    // auto connect to previous device
                    if (mDeviceAdapter!!.getDeviceList().size == 0){
                        // An empty list shows the wave animation as a searching indicator.
                        mSiriWaveView!!.visibility = View.VISIBLE
                    }else{
                        mSiriWaveView!!.visibility = View.GONE
                        // Counts rows so the matching device's row can be marked as checked.
                        var selectedRow = 0
                        for (item in mDeviceAdapter!!.getDeviceList()){
                            // The address with its colons removed is the lookup key, e.g.
                            // "12:34:56:78:9A:BC" becomes "123456789ABC"; a match needs the stored
                            // value to equal this key exactly.
                            val deviceId = item.device.address.replace(":","")
                            val uuid = DatabaseHelper.getInstance().getUUID(deviceId)
                            if(deviceId == uuid){
                                Log.d(TAG,"[updateUI] -> PAIR_DEVICE got previous device here: ${item.device.address}" )
                                mProgressView!!.visibility = View.VISIBLE
                                Toast.makeText(this@LauncherActivity,"Reconnect to previous device: ${item.name}", Toast.LENGTH_SHORT).show()
                                mDevicesListView!!.setItemChecked(selectedRow, true)
                                // connect after 2 seconds; a later refresh replaces a connect
                                // still waiting
                                mReconnectHandler.removeCallbacksAndMessages(null)
                                // Waits 2000 ms before connecting, so the toast and checked row
                                // show first.
                                mReconnectHandler.postDelayed({
                                    doConnect(item)
                                }, 2000)
                                // Leaves the whole block after the first match, so later devices
                                // are not tried and mConnectionState is not set to PAIR_DEVICE on
                                // this path.
                                return@runOnUiThread
                            }
                            selectedRow ++
                        }
                    }
                }
                LauncherContract.UI_STATE.SCANNING -> {
                    Log.d(TAG,"[updateUI] -> SCANNING")
                    // checkPermissionAndScan calls updateUI(PAIR_DEVICE) inside this call; that
                    // nested call runs first, then this one sets mConnectionState to SCANNING.
                    checkPermissionAndScan()
                }
                LauncherContract.UI_STATE.DEVICE_CONNECTED -> {
                    Log.d(TAG,"[updateUI] -> DEVICE_CONNECTED")
                    // dismiss pop up if showing
                    if (askToAcceptInTrueDX != null ){
                        askToAcceptInTrueDX?.dismiss()
                        askToAcceptInTrueDX = null
                    }
                    // Closes the pairing snackbar before leaving, so it does not stay open over
                    // this activity.
                    navigateToHomePage()
                }
                LauncherContract.UI_STATE.DEVICE_DISCONNECTED -> {
                    Log.d(TAG,"[updateUI] -> DEVICE_DISCONNECTED")
                    // Disconnects while firmware is being sent are ignored here, so a board reboot
                    // during an update does not start a rescan.
                    if(!AppGlobal.connectedTrueDX.getIsSendingFirmware()){
                        if( mConnectionState != LauncherContract.UI_STATE.PAIR_DEVICE){
                            Toast.makeText(this@LauncherActivity,"Device was disconnected!", Toast.LENGTH_SHORT).show()
                        }
                        // A disconnect always leads to a fresh scan through SCANNING.
                        updateUI(LauncherContract.UI_STATE.SCANNING)
                    }
                }
                else -> {}
            }
            mConnectionState = state
        }
    }

    override fun onGetScanResult(device: BluetoothDevice?) {
        // The list refreshes only when addDevice returns true, which avoids rebuilding the adapter
        // for every scan result.
        if (mDeviceAdapter!!.addDevice(device))
            updateUI(LauncherContract.UI_STATE.PAIR_DEVICE)
    }
    private val mBroadcastReceiver : BroadcastReceiver= object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // When Bluetooth is turned on, scan again
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Only the STATE_ON transition starts a scan; other Bluetooth state changes are
                // ignored.
                if (state == BluetoothAdapter.STATE_ON) {
                    checkPermissionAndScan()
                }
            }
        }
    }
    /**
     * Non-null only while the "accept connection" prompt is shown; it is dismissed and cleared on
     * connect and on every rescan.
     */
    internal var askToAcceptInTrueDX: Snackbar? = null
    internal fun checkPermissionAndScan() {
        Log.d(TAG, "[checkPermissionAndScan]")
        // force disconnect
        BLEManager.getInstance().disconnect()
        AppGlobal.connectedTrueDX.setIsSendingFirmware(false)
        AppGlobal.boardMode = BoardMode.APPLICATION_MODE
        //make sure progress is not showing
        mProgressView!!.visibility = View.INVISIBLE
        // A fresh check is needed because permission can change while the activity is stopped.
        val locationPermission = Utils.checkLocationPermission(this)
        // dismiss pop up if showing
        if (askToAcceptInTrueDX != null ){
            askToAcceptInTrueDX?.dismiss()
            askToAcceptInTrueDX = null
        }
        if (locationPermission) {
            Log.d(TAG, "[checkPermissionAndScan] locationPermission = TRUE")
            // If Bluetooth is off, a dialog is shown and no scan starts; the scan then runs
            // through the STATE_ON broadcast.
            val isBleOn = checkAndRequestOpenBLE()
            // With location services off the user is only asked to turn them on; scanning waits
            // for a later trigger.
            if (!isLocationTurnOn()) { Utils.requestTurnOnLocation(this@LauncherActivity) }
            else if (mLocationPermissionGranted && isBleOn) {
                Log.d(TAG, "[checkPermissionAndScan] locationPermission = TRUE && turn on BLE")
                mPresenter.onStartScanBluetoothDevice()
                // Clearing the adapter before the refresh means the list first shows empty and the
                // wave view appears until results arrive.
                mDeviceAdapter!!.clear()
                updateUI(LauncherContract.UI_STATE.PAIR_DEVICE)
            }
        }
    }
    private fun isLocationTurnOn(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider counts; other location providers being enabled do not.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    private fun checkAndRequestOpenBLE(): Boolean {
        if (!BLEManager.getInstance().isBluetoothEnabled()) {
            val builder = AlertDialog.Builder(this@LauncherActivity)
            // The OK button only closes the dialog; it does not call enableBluetooth.
            builder.setMessage("Please turn on Bluetooth to work with True-D X").setCancelable(false)
                .setPositiveButton(
                    "OK"
                ) { dialog, id -> }
            val alert = builder.create()
            alert.show()
            return false
        }
        return true
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG,"[onRequestPermissionsResult]: requestCode: $requestCode , grantResults: ${grantResults.getOrNull(0)} ")
        when (requestCode) {
            AppConstant.REQUEST_PERMISSIONS_LOCATION -> {
                // Missing or empty results count as denied, so no scan starts.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true
                    checkPermissionAndScan()
                } else {
                    // Runs the permission check again and ignores its result.
                    Utils.checkLocationPermission(this@LauncherActivity)
                }
            }
        }
    }
    // event bus
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMsgPairDeviceResponse(msgPair: msg_trued_x_pair_device_response) {
        // Only a NAK whose status is WAIT_PAIR opens the prompt; any other pairing response is
        // ignored here.
        if (msgPair.response_code == TRUED_X_RESPONSE_CODE.NAK && msgPair.pair_state_status.toInt() == TRUED_X_ERROR.WAIT_PAIR){
            Log.d(TAG, "[handleData] RECEIVE NAK WAIT PAIR => SEND PAIR AGAIN & Open popup")
            // The null check stops repeated WAIT_PAIR replies from stacking several snackbars.
            if (askToAcceptInTrueDX == null) {
                askToAcceptInTrueDX = Snackbar.make(mDevicesListView!!, "Please accept connection request in your True-D X", Snackbar.LENGTH_INDEFINITE)
                askToAcceptInTrueDX!!.show()
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun doConnect(device: Device?) {
        Log.d(TAG, "[doConnect]")
        // The device must be non-null; a null device throws here. The presenter is passed in as
        // the helper's callback target.
        var code  = BLEConnectingHelper.getInstance().connect(device!!.device, mPresenter)
        if(code == BLEErrorCode.CONNECT_SUCCESS){
            // Data exchange with the presenter and the global connected-device record are set up
            // only after a successful connect.
            BLEDataExchanger.getInstance().subcribe(mPresenter)
            Log.d(TAG, "[doConnect] CONNECT_SUCCESS => save connectedDevice &  BLEDataExchanger.getInstance().subscribe ")
            AppGlobal.connectedDevice.connectedToDevice(device.device,device.device.address,device.name)
        }else{
            Log.e(TAG, "[doConnect] failed: code = $code")
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectionStateChangeEvent(event: BaseActivityEvent) {
        Log.d(TAG, "[onConnectionStateChangeEvent] event: ${event.activityEventState}")
        // Disconnects are acted on only in application mode; in any other board mode this screen
        // ignores them.
        if (event.activityEventState == ActivityEventState.DISCONNECTED
            && AppGlobal.boardMode == BoardMode.APPLICATION_MODE) {
            updateUI(LauncherContract.UI_STATE.DEVICE_DISCONNECTED)
        }
    }
}
