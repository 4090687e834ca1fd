/*
 * Shows the screen used while firmware is being updated; onCreateView only inflates its layout.
 * The progress view and status label fields start as null, and the downloading flag starts as
 * true.
 */
package com.dalnolio.truedx.android.ui.fragment.updatefw

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import at.grabner.circleprogress.CircleProgressView

import com.dalnolio.truedx.android.R

class UpdateFirmwareUpdatingFragment : Fragment() {
    private val TAG = UpdateFirmwareUpdatingFragment::class.java.simpleName
    private var mCircleView: CircleProgressView? = null
    private var mStatusLabel: TextView? = null
    private var isDownloading: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: called")

        // Inflated with a null parent, so no layout parameters come from the container.
        return inflater.inflate(R.layout.fragment_update_firmware_updating, null)
    }
}
