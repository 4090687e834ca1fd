/*
 * Re-keys a firmware image off the main thread. The input is zero-padded to whole 16-byte blocks,
 * each block is decrypted with a fixed default key, and every decrypted block is then encrypted
 * with the key passed in. The listener gets onStart before the work starts. After the work it gets
 * onTaskCompleted with the re-encrypted bytes, or with null if an IOException was thrown.
 */
package com.dalnolio.truedx.android.ui.updatefirmware

import android.os.AsyncTask
import android.util.Log
import com.dalnolio.truedx.android.utils.AppConstant
import com.dalnolio.truedx.android.utils.UAES
import com.dalnolio.truedx.android.utils.Utils
import java.io.IOException

class ConvertFirmwareTask(private var mInputByteArray: ByteArray, private val mKey: ByteArray, listener: ConvertFirmwareListener) :
    AsyncTask<String, Int, ByteArray>() {
    var mListener: ConvertFirmwareListener = listener
    private val cipher = UAES()

    override fun onPreExecute() {
        mListener.onStart()
    }

    override fun doInBackground(vararg params: String): ByteArray? {
        try {
            var outputByteArray = byteArrayOf()

            // Add padding into a input data
            val msgModLen = mInputByteArray.size % 16

            // The loop adds lenPadding + 1 = 16 - msgModLen zero bytes. For a 20-byte input
            // msgModLen is 4, so 12 bytes are added and the size becomes 32. Input that is already
            // a multiple of 16, including empty input, gets no padding.
            if (msgModLen != 0) {
                val lenPadding: Int = 16 - 1 - msgModLen
                val padding = byteArrayOf(0)
                for (i in 0..lenPadding) {
                    mInputByteArray += padding
                }
            }

            // Decrypt Phase
            var outputDecrypt = byteArrayOf()
            var startIndex = 0
            // Padding makes the size a multiple of 16, so each 16-byte arraycopy stays in bounds.
            // An empty input skips both loops and yields an empty array.
            while (startIndex < mInputByteArray.size) {
                val tempInput = ByteArray(16)
                System.arraycopy(mInputByteArray, startIndex, tempInput, 0, 16)
                val outputDecryptArray: ByteArray =
                    cipher.decrypt(tempInput, AppConstant.KEY_DEFAULT_DECRYPT)

                outputDecrypt += outputDecryptArray
                // Only the first ten blocks, at offsets 0 to 144, are logged in each phase.
                if (startIndex < 160) {
                    Log.d(
                        "",
                        "[STEP1] " + startIndex / 16 + ": INPUT: " + Utils.print(tempInput) + ", OUTPUT: " + Utils.print(
                            outputDecryptArray
                        )
                    )
                }
                startIndex += 16
            }

            // Encrypt Phase
            startIndex = 0
            // The 16-byte copies here stay in bounds only if decrypt returned 16 bytes for each
            // block.
            while (startIndex < outputDecrypt.size) {
                val tempInput = ByteArray(16)
                System.arraycopy(outputDecrypt, startIndex, tempInput, 0, 16)
                val outputEncryptArray = cipher.encrypt(tempInput, mKey)

                outputByteArray += outputEncryptArray
                if (startIndex < 160) {
                    Log.d(
                        "",
                        "[STEP2] " + startIndex / 16 + " INPUT: " + Utils.print(tempInput) + ", OUTPUT: " + Utils.print(
                            outputEncryptArray
                        )
                    )
                }
                startIndex += 16
            }

            return outputByteArray
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return null
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        mListener.onUpdateProgress(values[0])
    }

    override fun onPostExecute(result: ByteArray?) {
        mListener.onTaskCompleted(result)
    }

    interface ConvertFirmwareListener {
        fun onStart()
        fun onTaskCompleted(result: ByteArray?)
        fun onUpdateProgress(progress: Int?)
    }
}
