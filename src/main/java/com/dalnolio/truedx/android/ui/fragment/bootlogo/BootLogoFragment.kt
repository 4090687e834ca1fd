/*
 * Lets the user get a boot logo image from a camera screen or a file chooser, shows it, and sends
 * it over BLE with a progress bar. Both image paths end in onActivityResult, which displays
 * BootLogoViewModel.bootLogo; the upload reads BootLogoViewModel.bootLogoShorts, so that data must
 * be set before an upload can start. doUpload builds packets on a background thread with
 * createBootLogoPackages and passes them to BLEBootLogoExchanger. The exchanger's listener reports
 * progress through publishProgress, which is handled on the main thread. mIsUploading and
 * progressBar are the state shared between the upload callbacks and the UI.
 */
package com.dalnolio.truedx.android.ui.fragment.bootlogo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.MAVLink.TRUEDX.msg_trued_x_update_logo
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ble.BLEBootLogoExchanger
import com.dalnolio.truedx.android.ble.BLEDataExchanger
import com.dalnolio.truedx.android.ui.camera.CameraActivity
import com.dalnolio.truedx.android.utils.ImageUtil
import com.dalnolio.truedx.android.utils.Utils

import java.io.FileNotFoundException
import java.io.InputStream

class BootLogoFragment : Fragment(), View.OnClickListener {
    private val TAG = BootLogoFragment::class.java.simpleName
    /**
     * Request codes that onActivityResult uses to tell a camera result from a file chooser result.
     */
    private val CAMERA_CODE = 1011;
    private val SELECTION_CODE = 1013;
    lateinit var mImage: ImageView
    lateinit var btnCamera: Button
    lateinit var btnSelectPic: Button
    lateinit var btnUpload: Button
    lateinit var progressBar: ProgressBar

    /**
     * Set true by the exchanger's onStart callback and cleared one second after a final progress
     * value of 100 or -100; while true, doUpload does nothing.
     */
    internal var mIsUploading = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        Log.d(TAG, "onCreateView: called")
        // Inflated with no parent, so layout params from a container are not applied to the root.
        val root = inflater.inflate(R.layout.fragment_bootlogo, null)
        mImage = root.findViewById<ImageView>(R.id.imgBootLogoId)

        btnCamera = root.findViewById<Button>(R.id.button_camera)
        btnCamera.setOnClickListener(this)
        btnSelectPic = root.findViewById<Button>(R.id.button_selectPic)
        btnSelectPic.setOnClickListener(this)
        btnUpload = root.findViewById<Button>(R.id.button_upload)
        btnUpload.setOnClickListener(this)
        progressBar = root.findViewById<ProgressBar>(R.id.uploadProgressBar)

        return root
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_camera -> openCameraClicked()
            R.id.button_selectPic -> showFileChooser()
            R.id.button_upload -> doUpload()
        }
    }

    /**
     * The reorder-to-front flag brings an existing CameraActivity instance forward instead of
     * stacking a new one; its result returns under CAMERA_CODE.
     */
    fun openCamera() {
        val intent = Intent(context, CameraActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        startActivityForResult(intent, CAMERA_CODE)
    }

    private fun openCameraClicked() {
        // The camera is opened only when Utils.checkCameraPermission returns true.
        if (Utils.checkCameraPermission(requireActivity())) {
            openCamera()
        }
    }

    private fun showFileChooser() {
        // Any MIME type is offered, and CATEGORY_OPENABLE limits results to content that can be
        // opened as a stream; whether it is an image is decided later when it is decoded.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    SELECTION_CODE
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                    context,
                    "Please install a File Manager to select a Logo file",
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun doUpload() {
        Log.d(TAG, "doUpload()")
        if (BootLogoViewModel.bootLogoShorts == null) {
            return
        }
        if (mIsUploading) return
        object : AsyncTask<Void, Int, Void>() {
            override fun onPreExecute() {
                super.onPreExecute()
            }

            /**
             * Progress values follow a convention: 0 when sending starts, exchanger percentages
             * while sending, 100 on completion and -100 on cancel. onProgressUpdate relies on this
             * convention.
             */
            override fun doInBackground(vararg params: Void?): Void? {
                val aSyncTask = this
                var packs = createBootLogoPackages()
                BLEBootLogoExchanger.getInstance()
                        .sendBootLogo(object : BLEBootLogoExchanger.SendBootLogoFileListener {
                            override fun onStart() {
                                mIsUploading = true
                                aSyncTask.publishProgress(0)
                            }

                            override fun onProcess(process: Int) {
                                aSyncTask.publishProgress(process)
                            }

                            override fun onComplete() {
                                // The shared BLEDataExchanger is restarted after the logo transfer
                                // ends, whether it completes or is cancelled.
                                BLEDataExchanger.getInstance().restart()
                                aSyncTask.publishProgress(100)
                            }

                            override fun onCancel() {
                                BLEDataExchanger.getInstance().restart()
                                aSyncTask.publishProgress(-100)
                            }

                        }, packs)
                return null
            }

            override fun onProgressUpdate(vararg values: Int?) {
                super.onProgressUpdate(*values)
                // -100 marks a cancelled upload, 100 a finished one
                if (values[0] != null && -100 == values[0]
                        || values[0] != null && 100 == values[0]
                ) {
                    // Hiding the bar one second later leaves the final state visible briefly, and
                    // clearing mIsUploading only then blocks a new upload during that second.
                    Handler().postDelayed(
                            object : Runnable {
                                override fun run() {
                                    progressBar.visibility = View.GONE
                                    mIsUploading = false
                                }
                            },
                            1000
                    )
                    // Only 100 reaches the success toast. For -100 the data exchanger is restarted
                    // a second time, after the restart in onCancel.
                    if (values[0] == null || values[0] != 100) {
                        BLEDataExchanger.getInstance().restart()
                        Toast.makeText(context, "Upload boot logo failed!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(
                                context,
                                "Upload boot logo successful!",
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }
                // The start signal 0 reveals the bar; every non-final value, including 0, is then
                // written directly as the bar's progress.
                if (values[0] != null && values[0] == 0) {
                    progressBar.visibility = View.VISIBLE
                }
                progressBar.progress = values[0]!!
            }
        }.execute()
    }

    /**
     * Cuts the logo shorts into 248-short chunks and wraps each one in a msg_trued_x_update_logo.
     * Integer division sets the count, so 2480 shorts give 10 chunks, and 2500 shorts also give 10
     * chunks with the last 20 shorts not included.
     */
    fun createBootLogoPackages(): java.util.ArrayList<ByteArray>? {
        if (BootLogoViewModel.bootLogoShorts == null) {
            return null
        }
        val packs = ArrayList<ByteArray>()
        // The chunk total is converted to Short because the message field sum_pac is a Short;
        // every message carries the same total.
        val sum_pac = (BootLogoViewModel.bootLogoShorts.size / 248).toShort()
        for (num_pac in 0 until sum_pac) {
            val logo = ShortArray(248)
            System.arraycopy(
                    BootLogoViewModel.bootLogoShorts,
                    num_pac * 248,
                    logo,
                    0,
                    248
            )
            val msg = msg_trued_x_update_logo()
            msg.logo = logo
            msg.sum_pac = sum_pac
            // Chunk numbers start at 1, so the chunks of a 10-chunk logo are numbered 1 to 10.
            msg.num_pac = (num_pac + 1).toShort()
            // The encoded packet is split by Utils.divideData, and all its pieces are appended in
            // order; null or empty results add nothing.
            val pack = Utils.divideData(msg.pack().encodePacket())
            if (pack != null && pack.size > 0) packs.addAll(pack)
        }
        return packs
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera screen leaves its image in BootLogoViewModel.bootLogo, which is shown here,
        // and the upload button is switched to its active style. The packages are built here only
        // to be logged.
        if (CAMERA_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult RESULT_OK")
            mImage.setImageBitmap(BootLogoViewModel.bootLogo)
            btnUpload.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.upload_button_style_actived)
            Log.d(TAG, "createBootLogoPackages()")
            Log.d(TAG, createBootLogoPackages().toString())

        } else if (SELECTION_CODE == requestCode && resultCode == Activity.RESULT_OK && data != null) {
            // File selection: the chosen content is opened through the content resolver and
            // decoded with BitmapFactory.
            val uri = data.data
            var inputStream: InputStream?
            try {

                assert(uri != null)
                inputStream = context?.contentResolver?.openInputStream(uri!!)
            } catch (exception: FileNotFoundException) {
                // When the file cannot be opened the stream stays null, so decoding yields no
                // bitmap and a second unsupported-type toast follows.
                inputStream = null
                exception.printStackTrace()
                Toast.makeText(context, "App does not support this file's type.", Toast.LENGTH_SHORT).show()
            }
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            if (bitmap == null) {
                Toast.makeText(context, "App does not support this file's type.", Toast.LENGTH_SHORT).show()
            } else {
                // ImageUtil.createBootLogoBitmap processes the decoded bitmap, and the view
                // model's bootLogo is shown afterwards.
                ImageUtil.createBootLogoBitmap(bitmap)
                mImage.setImageBitmap(BootLogoViewModel.bootLogo)
            }
        }

    }


}
