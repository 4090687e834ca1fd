/*
 * Supplies six pages, each a ChannelsFragment for one channel array resource, and tracks the
 * currently instantiated fragments in a SparseArray keyed by position.
 */
package com.dalnolio.truedx.android.ui.fragment.allchannels

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.ui.base.ChannelsFragment

class AllChannelsPagerAdapter : FragmentStatePagerAdapter {

    private val mFragments = SparseArray<Fragment>()

    companion object {
        private var PAGES = 6
    }

    override fun getItem(position: Int): Fragment {
        var channelsId: Int
        // Page order is a, b, e, f, c, l; any other position passes 0 as the resource id.
        when (position) {
            0 -> channelsId = R.array.channels_a
            1 -> channelsId = R.array.channels_b
            2 -> channelsId = R.array.channels_e
            3 -> channelsId = R.array.channels_f
            4 -> channelsId = R.array.channels_c
            5 -> channelsId = R.array.channels_l
            else -> channelsId = 0
        }
        return ChannelsFragment.newInstance(channelsId)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        mFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // A position never recorded by instantiateItem returns without calling the superclass.
        if (mFragments.indexOfKey(position) < 0) {
            return
        }

        mFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int {
        return PAGES
    }

    /**
     * With this behavior, only the current page is resumed; the others stay started.
     */
    constructor(fm: FragmentManager) : super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
}
