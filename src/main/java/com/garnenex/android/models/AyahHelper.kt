/*
 * Mutable holder grouping optional per-ayah extras; every field starts null.
 */
package com.garnenex.android.models

class AyahHelper {
    var mofser: Mofser ?= null
    var background: String ?= null
    var tadabborTimeStamp: String ?= null
    var recitation: Recitation ?= null
    var lockScreen: Boolean ?= null

}
