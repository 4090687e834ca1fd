/*
 * Writes an in-memory byte stream to a .bin file in the app's external files directory on a
 * background thread, reporting percent progress to a listener. A partial wake lock is taken in
 * onPreExecute before the copy and released in onPostExecute. onPostExecute then hands the
 * listener the file, or null when an IOException stopped the write.
 */
package com.dalnolio.truedx.android.ui.updatefirmware

import android.content.Context
import android.os.AsyncTask
import android.os.PowerManager
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SaveFileTask(
    private val mContext: Context,
    private val mFileStream: ByteArrayInputStream,
    private val mLength: Int,
    private val mFileName: String,
    listener: DownloadTaskListener) : AsyncTask<String, Int, File>() {
    var mListener: DownloadTaskListener = listener
    private var mWakeLock: PowerManager.WakeLock? = null

    override fun doInBackground(vararg params: String): File? {
        try {
            val fileName = "$mFileName.bin"

            val file = File(mContext.getExternalFilesDir(null), fileName)
            // use closes the output stream even if a write throws; the input stream is closed
            // separately after the loop.
            FileOutputStream(file).use { output ->
                var total: Int = 0
                var count: Int
                val data = ByteArray(1024)
                count = mFileStream.read(data)
                while (count != -1) {
                    total += count
                    // Publishing the progress....
                    publishProgress((total * 100L / mLength).toInt())
                    output.write(data, 0, count)
                    count = mFileStream.read(data)
                }
            }
            mFileStream.close()

            // Sends a final 100 even if mLength did not match the number of bytes read.
            publishProgress(100)

            return file
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // Partial wake lock keeps the CPU running while the file is written
        val pm: PowerManager = mContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock =
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.name)
                .apply {
                    acquire(10 * 60 * 1000L /*10 minutes*/)
                }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        mListener.onUpdateProgress(values[0])
    }

    override fun onPostExecute(file: File?) {
        // Pairs with the acquire in onPreExecute, and runs on the main thread after doInBackground
        // returns. A null file means the file could not be written.
        mWakeLock!!.release()
        mListener.onTaskCompleted(file)
    }

    interface DownloadTaskListener {
        fun onTaskCompleted(file: File?)
        fun onUpdateProgress(progress: Int?)
    }
}
