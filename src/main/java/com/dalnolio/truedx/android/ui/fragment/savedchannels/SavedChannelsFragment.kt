/*
 * Hosts the saved channels grid, an ExRecyclerView with four columns that gets a new
 * SavedChannelAdapter each time the view is created. Between onAttach and onDetach the fragment is
 * registered on AppEventDispatcher. Every Channel event delivered to it, such as one sent from an
 * adapter tap, is stored as the saved active channel.
 */
package com.dalnolio.truedx.android.ui.fragment.savedchannels

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.model.Channel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tn.lib.recyclerhelper.recycler.ExRecyclerView

class SavedChannelsFragment : Fragment() {
    private val TAG = SavedChannelsFragment::class.java.simpleName
    private lateinit var mAdapter: SavedChannelAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_savedchannels, null)

        val recyclerView: ExRecyclerView = view.findViewById(R.id.view_recycler)
        mAdapter = SavedChannelAdapter()

        // Four columns per row.
        recyclerView.setSpanCount(4)
        recyclerView.appendAdapter(mAdapter)
        recyclerView.start()

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration is paired with unregister in onDetach, so events arrive only while the
        // fragment is attached.
        AppEventDispatcher.getInstance().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        AppEventDispatcher.getInstance().unregister(this)
    }

    /**
     * Delivered on the main thread, so the view model's callbacks and the adapter refresh they
     * trigger also run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateActiveChannelEvent(activeChannel: Channel) {
        SavedChannelViewModel.getInstance().setSavedActiveChannel(activeChannel)
    }
}
