package com.dalnolio.truedx.android.utils.BottomPopup

import android.app.AlertDialog
import android.content.Context

/**
 * A list of actions under a title. Tapping one reports it with its position and closes the
 * dialog; Cancel, when visible, reports onCancelItemClick.
 */
class ActionDialog(private val context: Context?) {

    class ActionItem(val title: String)

    interface OnEventListener {
        fun onActionItemClick(dialog: ActionDialog, item: ActionItem, position: Int)
        fun onCancelItemClick(dialog: ActionDialog)
    }

    private var mTitle: String? = null
    private val mItems = ArrayList<ActionItem>()
    private var mListener: OnEventListener? = null
    private var mCancelVisible = true

    fun setTitle(title: String) {
        mTitle = title
    }

    fun addAction(title: String) {
        mItems.add(ActionItem(title))
    }

    fun setEventListener(listener: OnEventListener) {
        mListener = listener
    }

    fun setCancelVisible(visible: Boolean) {
        mCancelVisible = visible
    }

    fun show() {
        val builder = AlertDialog.Builder(context)
            .setTitle(mTitle)
            .setItems(mItems.map { it.title }.toTypedArray()) { _, which ->
                mListener?.onActionItemClick(this, mItems[which], which)
            }
        if (mCancelVisible) {
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> mListener?.onCancelItemClick(this) }
        }
        builder.show()
    }
}
