/*
 * Holds a single mutable, nullable event string and nothing else.
 */
package com.garnenex.android.events

class ActivityAudioEvents(var event: String? = null)
