/*
 * Holds a channel title and frequency as data-binding observables, so bound views see each set
 * call, and lets a Channel travel through a Parcel. Equality and hashing read the current values
 * of both fields.
 */
package com.dalnolio.truedx.android.model

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt

class Channel : Parcelable{

    val title = ObservableField<String>()
    val frequency = ObservableInt()

    constructor(title: String, frequency: Int) {
        this.title.set(title)
        this.frequency.set(frequency)
    }

    /**
     * Reads in the same order writeToParcel writes, title string first and then the frequency int;
     * changing one order without the other scrambles the fields.
     */
    protected constructor(parcel: Parcel) {
        title.set(parcel.readString())
        frequency.set(parcel.readInt())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares current values, so a Channel changed after being stored as a HashSet element or
        // HashMap key is no longer found there.
        return if (other == null || javaClass != other.javaClass) false else frequency.get() == (other as Channel).frequency.get() && title.get().equals(other.title.get())
    }

    override fun hashCode(): Int {
        // A null title contributes 0; for example title "a" (hash 97) with frequency 5 gives
        // 31*97+5 = 3012.
        var result = if (title.get() != null) title.get().hashCode() else 0
        result = 31 * result + frequency.get()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title.get())
        dest.writeInt(frequency.get())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel): Channel {
            return Channel(parcel)
        }

        override fun newArray(size: Int): Array<Channel?> {
            return arrayOfNulls(size)
        }
    }

}
