/*
 * Builds and holds, in one shared instance, a channel table read from paired title and frequency
 * array resources, and answers lookups by band, flat index, title or position. initChannel must
 * run before any lookup. It loads six bands through getChannelsBand, stores each in a map and
 * appends it to one flat list in the order A, B, E, F, C, L. That order defines the indices used
 * by getChannelByIndex, getIndexOfChannel and getPosition.
 */
package com.dalnolio.truedx.android.utils

import android.content.Context
import com.dalnolio.truedx.android.R
import com.dalnolio.truedx.android.model.Channel

class ChannelHelper
private constructor() {

	// Keyed by each band's title-array resource id, which is also the id callers pass to
	// getChannels.
	private var mChannelsMap: MutableMap<Int, List<Channel>>? = null
	private var mAllChannels: MutableList<Channel>? = null
	private var mActiveChannel: Channel? = null

	val activedChannel: Channel?
		get() = mActiveChannel

	fun setActivedChannel(channel: Channel) {
		mActiveChannel = channel
	}


	// Creates the containers only on first use; each call reads all six bands again, replacing the
	// map entries and appending to the flat list.
	fun initChannel(context: Context) {
		if (mAllChannels == null) {
			mAllChannels = ArrayList()
		}
		if (mChannelsMap == null) {
			mChannelsMap = HashMap()
		}
		val mChannelA = getChannelsBand(context, R.array.channels_a, R.array.frequences_a)
		mChannelsMap!![R.array.channels_a] = mChannelA
		mAllChannels!!.addAll(mChannelA)
		val mChannelB = getChannelsBand(context, R.array.channels_b, R.array.frequences_b)
		mChannelsMap!![R.array.channels_b] = mChannelB
		mAllChannels!!.addAll(mChannelB)
		val mChannelE = getChannelsBand(context, R.array.channels_e, R.array.frequences_e)
		mChannelsMap!![R.array.channels_e] = mChannelE
		mAllChannels!!.addAll(mChannelE)
		val mChannelF = getChannelsBand(context, R.array.channels_f, R.array.frequences_f)
		mChannelsMap!![R.array.channels_f] = mChannelF
		mAllChannels!!.addAll(mChannelF)
		val mChannelC = getChannelsBand(context, R.array.channels_c, R.array.frequences_c)
		mChannelsMap!![R.array.channels_c] = mChannelC
		mAllChannels!!.addAll(mChannelC)
		val mChannelL = getChannelsBand(context, R.array.channels_l, R.array.frequences_l)
		mChannelsMap!![R.array.channels_l] = mChannelL
		mAllChannels!!.addAll(mChannelL)
	}

	// Pairs the i-th title with the i-th frequency; if the two arrays differ in length, the band
	// comes back empty rather than partly filled.
	private fun getChannelsBand(context: Context, channelsId: Int, frequencyId: Int): List<Channel> {
		val titles = context.resources.getStringArray(channelsId)
		val frequencies = context.resources.getIntArray(frequencyId)
		val channels = ArrayList<Channel>()
		if (titles.size == frequencies.size) {
			for (i in titles.indices) {
				val title = titles[i]
				val frequency = frequencies[i]
				channels.add(Channel(title, frequency))
			}
		}
		return channels
	}

	fun getChannelByIndex(index: Short): Channel? {
		// Returns null before initChannel has run or when the index is negative or past the end of
		// the flat list.
		return if (mAllChannels == null || index < 0 || index >= mAllChannels!!.size) {
			null
		} else mAllChannels!![index.toInt()]
	}

	// Throws if initChannel has not run or channelsId is not one of the six band title-array ids.
	fun getChannels(channelsId: Int): List<Channel> {
		return mChannelsMap!![channelsId]!!
	}

	// Channels are grouped in bands of 8; indices from 48 on fall back to the first band
	fun getPosition(channel: Channel): Int {
		// For example, flat index 13 gives 13 / 8 = 1, and index 50 gives 0 / 8 = 0.
		val index = getIndexOfChannel(channel)
		return (if (index < 48) index else 0) / 8
	}

	// Matches with Channel.equals; returns 0 both for the first channel and when there is no match
	// or no list.
	fun getIndexOfChannel(inputChannel: Channel): Int {
		if (mAllChannels != null) {
			val size = mAllChannels!!.size
			for (i in 0 until size) {
				if (mAllChannels!![i] == inputChannel) {
					return i
				}
			}
		}
		return 0
	}


	fun getChannelByTitle(title: String): Channel? {
		if (mAllChannels != null) {
			val size = mAllChannels!!.size
			for (i in 0 until size) {
				val channel = mAllChannels!![i]
				// Case-sensitive match; the first channel in load order wins.
				if (channel.title.get().equals(title, ignoreCase = false)) {
					return channel
				}
			}
		}
		return null
	}

	companion object {
		private var helper: ChannelHelper? = null

		fun getInstance(): ChannelHelper {
				if (helper == null) {
					helper = ChannelHelper()
				}
				return helper!!
			}
	}
}
