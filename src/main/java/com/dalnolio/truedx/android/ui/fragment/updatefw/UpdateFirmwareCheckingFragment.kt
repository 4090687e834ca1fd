/*
 * Looks up the firmware available for the connected board's master and slave by fetching two
 * firmware lists over HTTP, one after the other. The check starts only when the view is created
 * while the board is in application mode. checkingForNewFirmware builds both URLs and calls
 * checkMaster, which stores the parsed master list and starts checkSlave only on success. Once the
 * slave list is stored too, the listener is told to move on. A failed request or a JSON parse
 * error at either step ends the chain with errorChecking, so the listener must be set before the
 * view is created.
 */
package com.dalnolio.truedx.android.ui.fragment.updatefw

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalnolio.truedx.android.AppGlobal
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BoardMode
import com.dalnolio.truedx.android.utils.Utils
import com.dalnolio.truedx.android.utils.httpclient.ApiResponseError
import com.dalnolio.truedx.android.utils.httpclient.ApiResponseListener
import com.dalnolio.truedx.android.utils.httpclient.VolleyRemoteHttpClient
import org.json.JSONException

class UpdateFirmwareCheckingFragment: Fragment(){

    private val TAG = UpdateFirmwareCheckingFragment::class.java.simpleName


    private lateinit var mMasterURL: String
    private lateinit var mSlaveURL: String
    /**
     * Set through setOnNewVersionAvailableListener and called only from the response handlers.
     */
    private lateinit var callback: OnNewVersionAvailableListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView: called")
        val view = inflater.inflate(R.layout.fragment_update_firmware_checking, null)

        // In any other board mode no request is made and the listener is never called.
        if (AppGlobal.boardMode == BoardMode.APPLICATION_MODE){
            checkingForNewFirmware()
        }

        return view
    }

    fun setOnNewVersionAvailableListener(callback: UpdateFirmwareCheckingFragment.OnNewVersionAvailableListener){
        this.callback = callback
    }


    private fun checkingForNewFirmware(){
        Log.d(TAG, "checkingForNewFirmware()")
        val masterKey = AppGlobal.connectedTrueDX.getMasterKey()
        val slaveKey = AppGlobal.connectedTrueDX.getSlaveKey()
        val fw = AppGlobal.connectedTrueDX.getFW()
        val hw = AppGlobal.connectedTrueDX.getHW()


        // Both URLs share the same fw and hw values; only the key differs.
        mMasterURL = Utils.getRequestAllFirmwareURL(masterKey, fw, hw)
        mSlaveURL = Utils.getRequestAllFirmwareURL(slaveKey, fw, hw)

        // The slave list is not requested here; checkMaster starts it after the master succeeds,
        // so the two requests never overlap.
        checkMaster()
    }

    private fun checkMaster(){
        VolleyRemoteHttpClient.getInstance().get(mMasterURL, object: ApiResponseListener<String>{
            override fun onSuccess(response: String) {
                Log.d(TAG, "onSuccess => save master list => check Slave")
                try {
                    AppGlobal.connectedTrueDX.setMasterFirmwareModelList(Utils.getNewFirmwareList(response))
                } catch (e: JSONException) {
                    // A parse failure goes through the same onError path with code 0 and the
                    // exception message. The return skips checkSlave, so a bad master list stops
                    // the chain.
                    return onError(ApiResponseError(0, e.message))
                }
                checkSlave()
            }

            override fun onError(error: ApiResponseError) {
                Log.e(TAG, "[checkMaster] onError Check version response: Error")
                callback.errorChecking()
            }
        })
    }


    private fun checkSlave(){
        VolleyRemoteHttpClient.getInstance().get(mSlaveURL, object: ApiResponseListener<String>{
            override fun onSuccess(response: String) {
                Log.d(TAG, "onSuccess => save slave list => Move to new version firmware fragment")
                try {
                    AppGlobal.connectedTrueDX.setSlaveFirmwareModelList(Utils.getNewFirmwareList(response))
                } catch (e: JSONException) {
                    // As with the master list, a parse failure reports errorChecking and the
                    // return skips moveToNewVersionFragment.
                    return onError(ApiResponseError(0, e.message))
                }
                callback.moveToNewVersionFragment()
            }

            override fun onError(error: ApiResponseError) {
                Log.e(TAG, "Check version response: Error")
                callback.errorChecking()
            }
        })
    }

    /**
     * Receives exactly one outcome per check: moveToNewVersionFragment after both lists are saved,
     * or errorChecking on the first failure.
     */
    interface OnNewVersionAvailableListener{
        fun moveToNewVersionFragment()

        fun errorChecking()
    }

}
