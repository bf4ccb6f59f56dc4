/*
 * Immutable record for a sheikh's media clip that covers a range of ayahs in a sura, made
 * Parcelable so it can travel in a Parcel. writeToParcel writes the thirteen fields in a fixed
 * order, and the Parcel constructor reads them back in that same order. Because of this, the two
 * lists must change together. CREATOR rebuilds instances through that constructor.
 */
package com.garnenex.android.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
class Media (
        val id: Int,
        val sheikhId: Int,
        val sheikhName: String?,
        val sheikhImagePath: String?,
        val suraName: String?,
        val title: String?,
        val fromAya: Int,
        val toAya: Int,
        val videoPath: String?,
        val mediaDownload: String?,
        val description: String?,
        val mediaPath: String?,
        val imagePath: String?
) : Parcelable {
    /**
     * Reads ints and strings in exactly the order writeToParcel wrote them; swapping two reads
     * would shift every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(sheikhId)
        parcel.writeString(sheikhName)
        parcel.writeString(sheikhImagePath)
        parcel.writeString(suraName)
        parcel.writeString(title)
        parcel.writeInt(fromAya)
        parcel.writeInt(toAya)
        parcel.writeString(videoPath)
        parcel.writeString(mediaDownload)
        parcel.writeString(description)
        parcel.writeString(mediaPath)
        parcel.writeString(imagePath)
    }

    /**
     * Zero means the parcel holds no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR as Android's Parcelable contract requires for unmarshalling.
     */
    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media {
            return Media(parcel)
        }

        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }
    }


}
