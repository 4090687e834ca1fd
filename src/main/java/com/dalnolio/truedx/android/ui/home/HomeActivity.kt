/*
 * Drives the home screen shown while a device is connected. It shows the active channel, two RSSI
 * readings and one of three fragment panes chosen from the bottom navigation, and it closes when
 * the link drops. Heartbeat messages arrive either as the stored first message when the screen is
 * created or through main-thread event subscriptions. Both paths go through handleAuthen, which
 * loads saved-channel data, sets the active channel and dispatches it as an event that
 * onUpdateActiveChannelEvent renders. The activity registers with the dispatcher in onCreate and
 * unregisters in onDestroy.
 */
package com.dalnolio.truedx.android.ui.home

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.MAVLink.TRUEDX.msg_trued_x_heartbeat
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BLEConnectingHelper
import com.dalnolio.truedx.android.ble.BLEDataExchanger
import com.dalnolio.truedx.android.ble.BLEManager
import com.dalnolio.truedx.android.event.ActivityEventState
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.event.BaseActivityEvent
import com.dalnolio.truedx.android.model.Channel
import com.dalnolio.truedx.android.ui.base.SwipeViewGroup
import com.dalnolio.truedx.android.ui.base.TrueDXTextViewRegular
import com.dalnolio.truedx.android.ui.deviceinfo.DeviceInfoActivity
import com.dalnolio.truedx.android.ui.fragment.bootlogo.BootLogoFragment
import com.dalnolio.truedx.android.ui.fragment.savedchannels.SavedChannelViewModel
import com.dalnolio.truedx.android.ui.setting.SettingActivity
import com.dalnolio.truedx.android.utils.ChannelHelper
import com.dalnolio.truedx.android.utils.MavLinkUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : AppCompatActivity(), SwipeViewGroup.OnSwipeListener,
    BLEConnectingHelper.DeviceConnectingListener, BLEDataExchanger.OnDeviceConnectedListener{



    private val TAG = HomeActivity::class.java.simpleName
    /**
     * Assigned only in onCreate on narrow screens, so on wider displays it stays uninitialised and
     * any other use would throw.
     */
    private lateinit var mFrameTop: ConstraintLayout
    /**
     * Header views bound in onCreate; the channel event writes the title and frequency, and
     * handleAuthen writes the RSSI text and bars.
     */
    private lateinit var mCurrentChannelTitle: TextView
    private lateinit var mCurrentChannelFreq: TextView
    private lateinit var mCurrentProgressRSSIa: ProgressBar
    private lateinit var mCurrentProgressRSSIb: ProgressBar
    private lateinit var mCurrentRSSIa: TextView
    private lateinit var mCurrentRSSIb: TextView
    override fun onApplicationModeConnected() {
        Log.d(TAG,"onApplicationModeConnected()")
    }



    /**
     * Heartbeats delivered after creation take the same path as the first one handled in
     * checkFirstAuthen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMsgAuthenTrueD(authen: msg_trued_x_heartbeat) {
        handleAuthen(authen)
    }

    /**
     * Receives the Channel that handleAuthen dispatches; a frequency of 5800, for example, is
     * shown as "5800 MHZ".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateActiveChannelEvent(activeChannel: Channel) {
        mCurrentChannelTitle.text = activeChannel.title.get()
        mCurrentChannelFreq.text = "${activeChannel.frequency.get()} MHZ"
    }

    override fun onBootloaderModeConnected(
        masterId: ByteArray,
        slaveID: ByteArray,
        masterHwVersion: String,
        masterFwVersion: String,
        slaveHwVersion: String,
        slaveFwVersion: String
    ) {
        Log.d(TAG,"onBootloaderModeConnected()")
    }

    override fun onDeviceConnected(authen: msg_trued_x_heartbeat) {
    }

    /**
     * A disconnect reported by the connecting helper closes this screen, which matches the
     * DISCONNECTED event handling below.
     */
    override fun onDisconnected() {
        Log.d(TAG,"onDisconnected()")
        finish()
    }

    override fun onDeviceDisconnected() {
    }

    /**
     * Returning true lets the navigation view mark the tapped item as selected; an unknown id
     * returns false, so the selection does not change.
     */
    private val mOnNavigationItemSelectedListener= object : BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            Log.d(TAG, "mOnNavigationItemSelectedListener: item bluetooth ${item.itemId}")
            when (item.itemId) {
                R.id.navigation_savedchannels -> {
                    updateScreen(ScreenMode.SAVED_CHANNELS)
                    return true
                }
                R.id.navigation_allchannels -> {
                    updateScreen(ScreenMode.ALL_CHANNELS)
                    return true
                }
                R.id.navigation_bootlogo -> {
                    updateScreen(ScreenMode.BOOT_LOGO)
                    return true
                }
            }
            return false
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "[onCreate] ")
        setContentView(R.layout.activity_home)

        // Reads the display width in pixels to decide whether the top frame needs shrinking.
        val point = Point()
        windowManager.defaultDisplay.getSize(point)

        // Shrink the top frame on narrow screens
        if (point.x <= 480) {
            mFrameTop = findViewById(R.id.frame_top)
            val lp: ConstraintLayout.LayoutParams = mFrameTop.layoutParams as ConstraintLayout.LayoutParams
            Log.d(TAG, "[onCreate] lp - before: ${lp.height} ")
            // Integer division runs before the multiply, so 360 becomes 40 * 7 = 280, while 100
            // becomes 11 * 7 = 77 and rounds down.
            lp.height = lp.height / 9 * 7
            lp.topMargin = 0
            Log.d(TAG, "[onCreate] lp - after: ${lp.height} ")
            Log.d(TAG, "[onCreate] height: ${lp.topMargin} ")
            mFrameTop.layoutParams = lp
        }


        // These views must be bound before checkFirstAuthen, because handleAuthen writes the RSSI
        // views directly.
        mCurrentChannelTitle = findViewById(R.id.channel_title)
        mCurrentChannelFreq = findViewById(R.id.channel_frequency)
        mCurrentRSSIa = findViewById(R.id.rssiAValue)
        mCurrentRSSIb = findViewById(R.id.rssiBValue)
        mCurrentProgressRSSIa = findViewById(R.id.rssiAProgressBar)
        mCurrentProgressRSSIb = findViewById(R.id.rssiBProgressBar)

        val navView = findViewById<BottomNavigationView>(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        findViewById<SwipeViewGroup>(R.id.swipeViewGroup).setSwipeListener(this)

        // Starts on the saved-channels pane, which also sends the matching mode message to the
        // device.
        updateScreen(ScreenMode.SAVED_CHANNELS)
        // Registering before checkFirstAuthen means this activity is already a subscriber when
        // handleAuthen dispatches the active channel.
        AppEventDispatcher.getInstance().register(this)
        

        checkFirstAuthen()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        // The reload entry from the shared menu is hidden on this screen.
        var reloadMenu = menu.findItem(R.id.menumain_reload)
        reloadMenu.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d(TAG, "[onOptionsItemSelected]: item ${item.itemId}")
        when(item.itemId) {
            R.id.menumain_setting -> {
                Log.d(TAG, "[onOptionsItemSelected]: item Seting")
                navigateToSettingPage()
            }

            R.id.menumain_bluetooth -> {
                Log.d(TAG, "[onOptionsItemSelected]: item Bluetooth Info")
                navigateToDeviceInfoPage()
            }
        }
        // Every item, handled or not, still goes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppEventDispatcher.getInstance().unregister(this)
    }

    /**
     * Hides the other two fragment views, shows the chosen one and sets the header title. A
     * fragment or view that is missing is skipped through the safe calls. Only ALL_CHANNELS and
     * SAVED_CHANNELS send an active-mode message to the device; BOOT_LOGO sends nothing.
     */
    private fun updateScreen(mode: ScreenMode) {
        when(mode) {
            ScreenMode.ALL_CHANNELS -> {
                supportFragmentManager.findFragmentById(R.id.savedChannelsFragment)?.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.bootLogoFragment)?.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.allChannelsFragment)?.view?.visibility = View.VISIBLE
                findViewById<TrueDXTextViewRegular>(R.id.title_menu).text = ScreenMode.ALL_CHANNELS.title
                BLEDataExchanger.getInstance().sendDataToDevice(MavLinkUtils.getActiveModeMessage(mode))

            }
            ScreenMode.SAVED_CHANNELS -> {
                supportFragmentManager.findFragmentById(R.id.allChannelsFragment)?.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.bootLogoFragment)?.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.savedChannelsFragment)?.view?.visibility = View.VISIBLE
                findViewById<TrueDXTextViewRegular>(R.id.title_menu).text = ScreenMode.SAVED_CHANNELS.title
                BLEDataExchanger.getInstance().sendDataToDevice(MavLinkUtils.getActiveModeMessage(mode))

            }
            ScreenMode.BOOT_LOGO -> {
                supportFragmentManager.findFragmentById(R.id.savedChannelsFragment)?.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.allChannelsFragment)?.view?.visibility = View.GONE
                supportFragmentManager.findFragmentById(R.id.bootLogoFragment)?.view?.visibility = View.VISIBLE
                findViewById<TrueDXTextViewRegular>(R.id.title_menu).text = ScreenMode.BOOT_LOGO.title
            }
        }
    }

    /**
     * A left swipe is ignored.
     */
    override fun onSwipeLeft() {}

    /**
     * A right swipe closes the screen with a slide-to-the-right transition.
     */
    override fun onSwipeRight() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onBackPressed() {
        // The dialog cannot be cancelled, so it closes only through Yes or No.
        AlertDialog.Builder(this)
            .setMessage("Are you sure you want to exit Application?")
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ ->
                this@HomeActivity.finish()
                // A zero delay still queues the block on the current looper, so the disconnect and
                // finishAffinity run after the click callback and the first finish have returned.
                Handler().postDelayed({
                    BLEManager.getInstance().disconnect()
                    this@HomeActivity.finishAffinity()
                    this@HomeActivity.finish()
                }, 0)
            }
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * Any BaseActivityEvent reaches this handler, but only DISCONNECTED causes any action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectionStateChangeEvent(event: BaseActivityEvent) {
        Log.d(TAG, "[onConnectionStateChangeEvent] event: ${event.activityEventState}")
        when(event.activityEventState) {
            ActivityEventState.DISCONNECTED -> {
                finish()
            }
            else -> {}
        }
    }

    private fun navigateToSettingPage() {
        Log.d(TAG, "[navigateToSettingPage]")
        val intent = Intent(this, SettingActivity::class.java)
        startActivity(intent)
    }

    private fun navigateToDeviceInfoPage() {
        Log.d(TAG, "[navigateToDeviceInfoPage] ")
        val intent = Intent(this, DeviceInfoActivity::class.java)
        startActivity(intent)
    }

    private fun checkFirstAuthen() {
        // Handles the heartbeat stored at connection time, if there is one; when the getter
        // returns null, the header keeps its layout defaults until a later heartbeat arrives.
        AppGlobal.connectedTrueDX.getFirstAuthenMsg()?.let {
            handleAuthen(it)
        }
    }

    /**
     * Collects the eight saved-channel indexes from the heartbeat and resolves the active channel
     * from select_all_chan. parseData receives the channel even when the lookup returns null. The
     * active channel, its dispatched event and the RSSI readings are updated only when the lookup
     * finds a channel.
     */
    private fun handleAuthen(authen: msg_trued_x_heartbeat) {
        val savedChannelIndex = shortArrayOf(
            authen.channel_index_1, authen.channel_index_2, authen.channel_index_3,
            authen.channel_index_4, authen.channel_index_5, authen.channel_index_6,
            authen.channel_index_7, authen.channel_index_8
        )
        val activedChannel = ChannelHelper.getInstance().getChannelByIndex(authen.select_all_chan)
        SavedChannelViewModel.getInstance().parseData(savedChannelIndex, activedChannel)
        activedChannel?.let {
            ChannelHelper.getInstance().setActivedChannel(it)
            AppEventDispatcher.getInstance().dispatchEvent(activedChannel)
            // Both RSSI values are shown as percentages and on the progress bars; for example,
            // rssia 75 shows "75%" and sets that bar's progress to 75.
            mCurrentRSSIa.text = "${authen.rssia}%"
            mCurrentRSSIb.text = "${authen.rssib}%"
            mCurrentProgressRSSIa.progress = authen.rssia.toInt()
            mCurrentProgressRSSIb.progress = authen.rssib.toInt()


        }
    }

    /**
     * Ignores requestCode and checks only the first grant result; if that permission is granted,
     * the boot-logo fragment opens the camera.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "[onRequestPermissionsResult]: requestCode: ${requestCode} , grantResults: ${grantResults.firstOrNull()} ")
        if (grantResults.isNotEmpty()) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val fragment = supportFragmentManager.findFragmentById(R.id.bootLogoFragment) as BootLogoFragment
                fragment.openCamera()
            }
        }
    }
}
