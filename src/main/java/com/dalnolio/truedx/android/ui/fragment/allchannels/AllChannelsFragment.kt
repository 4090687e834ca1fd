package com.dalnolio.truedx.android.ui.fragment.allchannels

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.antonyt.infiniteviewpager.InfinitePagerAdapter
import com.antonyt.infiniteviewpager.InfiniteViewPager
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.event.AppEventDispatcher
import com.dalnolio.truedx.android.model.Channel
import com.dalnolio.truedx.android.utils.ChannelHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AllChannelsFragment : Fragment() {

    private val TAG = AllChannelsFragment::class.java.simpleName

    lateinit var mViewPager: InfiniteViewPager
    internal var isChangePosition: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // With a null parent, the layout params on the XML root are not applied.
        val rootView = inflater.inflate(R.layout.fragment_allchannels, null)

        val metrics = resources.displayMetrics
        val page_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics).toInt()

        mViewPager = rootView.findViewById(R.id.channels_viewpager) as InfiniteViewPager
        mViewPager.pageMargin = page_margin
        mViewPager.setPadding(0, 0, 0, 0)

        val pagerAdapter = AllChannelsPagerAdapter(childFragmentManager)
        // The pager gets the InfinitePagerAdapter wrapper, not AllChannelsPagerAdapter directly.
        val infinitePagerAdapter = InfinitePagerAdapter(pagerAdapter)
        mViewPager.adapter = infinitePagerAdapter

        return rootView
    }

    /**
     * Event registration runs from attach to detach, which is wider than the view's lifetime, so
     * the handler uses mViewPager only while the view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppEventDispatcher.getInstance().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        AppEventDispatcher.getInstance().unregister(this)
    }

    /**
     * Only the first active-channel event that finds the view moves the pager. While
     * isChangePosition is true, later events are ignored, so the user's own paging is not
     * overridden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateActiveChannelEvent(activeChannel: Channel) {
        if (!isChangePosition && view != null) {
            val channelIndex = ChannelHelper.getInstance().getPosition(activeChannel)

            if (mViewPager.currentItem != channelIndex) {
                mViewPager.currentItem = channelIndex
            }
            isChangePosition = true
        }
    }
}
