/*
 * Shows an about screen as a list of four label/value rows built from SettingModel entries and
 * drawn by SettingAdapter. The rows are added to a ListSettingData in a fixed order, and the click
 * handler depends on that order, because the row position decides which action runs. Tapping the
 * support row opens a dialog whose button copies the support address to the clipboard. The website
 * and policy rows each pass a URL from AppConstant to another app through a view intent.
 */
package com.dalnolio.truedx.android.ui.about

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ui.setting.ListSettingData
import com.dalnolio.truedx.android.ui.setting.SettingAdapter
import com.dalnolio.truedx.android.ui.setting.SettingModel
import com.dalnolio.truedx.android.utils.AppConstant

class AboutActivity : AppCompatActivity() {

    private val TAG = AboutActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        initSettingView()
    }

    // region initView
    @SuppressLint("WrongConstant")
    private fun initSettingView() {
        // Reads the version name of the installed app from the package manager; the flag only
        // changes which extra package details are loaded, not versionName.
        val ver = applicationContext.packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES).versionName
        val setDataSoftWareDataInfo = SettingModel("Software Version", ver)
        val setDataSoftWareSupportInfo = SettingModel("Support", AppConstant.EMAIL_TECH)
        val setDataSoftWareWebsiteInfo = SettingModel("Website", AppConstant.WEBSITE)
        // The policy row has an empty value; its URL is read from AppConstant.PRIMARY_POLICY only
        // when the row is tapped.
        val setDataSoftWarePrivatePolicyInfo = SettingModel("Primary Policy", "")



        // The order of these adds sets the row positions 0 to 3, which the click handler below
        // maps to actions.
        val dataHelper = ListSettingData()
        dataHelper.listSettingData.add(setDataSoftWareDataInfo)
        dataHelper.listSettingData.add(setDataSoftWareSupportInfo)
        dataHelper.listSettingData.add(setDataSoftWareWebsiteInfo)
        dataHelper.listSettingData.add(setDataSoftWarePrivatePolicyInfo)

        // The adapter reads the same list the helper holds.
        val listInfo: List<SettingModel> = dataHelper.listSettingData





        val adapter = SettingAdapter(this, R.layout.cell_items_setting, listInfo)
        findViewById<ListView>(R.id.settingListView).adapter = adapter
        findViewById<ListView>(R.id.settingListView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                Log.d(TAG, "You selected at: $position with ID: $id")

                // Position 0, the version row, has no case, so tapping it does nothing; if the
                // adds above are reordered, these numbers must change with them.
                when (position) {
                    1 -> openMailPopup()
                    2 -> navigateToWebsitePage()
                    3 -> navigateToPolicy()
                }
            }
        }
    }

    private fun openMailPopup() {
        AlertDialog.Builder(this)
            .setMessage("If you get any issues with our product, don't hesitate to contact us at: tech@vendor.example")
            .setIcon(android.R.drawable.ic_dialog_email)
            .setPositiveButton(R.string.copy_email, DialogInterface.OnClickListener { _, _ ->
                copyToClipBoard()

            })
            .show()

    }

    private fun navigateToWebsitePage() {
        val url = AppConstant.WEBSITE
        // Sends a view intent with the parsed URL as its data, so the system picks the app that
        // opens it.
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i);
    }

    private fun navigateToPolicy() {
        val url = AppConstant.PRIMARY_POLICY
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i);
    }

    /**
     * Replaces whatever is on the clipboard with a plain-text clip of the support address.
     */
    private fun copyToClipBoard() {
        val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // Creates a new text clip to put on the clipboard
        val clip = ClipData.newPlainText("label", AppConstant.EMAIL_TECH)

        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip)
    }

    // endregion
}
