/*
 * Parcelable page summary holding a list of sura names plus hizb and juza numbers. writeToParcel
 * and the Parcel constructor must keep the same order: string array, then hizb, then juza.
 */
package com.garnenex.android.models

import android.os.Parcel
import android.os.Parcelable

class PageModel() : Parcelable {
    var sura: Array<String> ?= null
    var hizb = 0
    var juza = 0

    /**
     * A null sura is allowed, since createStringArray reads back the null that writeStringArray
     * wrote.
     */
    constructor(parcel: Parcel) : this() {
        sura = parcel.createStringArray()
        hizb = parcel.readInt()
        juza = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringArray(sura)
        parcel.writeInt(hizb)
        parcel.writeInt(juza)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PageModel> {
        override fun createFromParcel(parcel: Parcel): PageModel {
            return PageModel(parcel)
        }

        override fun newArray(size: Int): Array<PageModel?> {
            return arrayOfNulls(size)
        }
    }


}
