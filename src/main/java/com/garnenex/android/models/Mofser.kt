package com.garnenex.android.models

/**
 * A mofassir as the tafsir list names it: its title and the server's tafserTextId.
 */
class Mofser(var title: String?, var id: Int)
