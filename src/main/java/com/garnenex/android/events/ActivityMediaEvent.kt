/*
 * Carries an immutable action plus current and total times, both defaulting to zero.
 */
package com.garnenex.android.events

class ActivityMediaEvent(val action: String? = null, val currentTime: Long? = 0L, val totalTime: Long? = 0L)
