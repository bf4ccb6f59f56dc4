/*
 * Carries an immutable action plus a current time that defaults to zero.
 */
package com.garnenex.android.events

class ServiceMediaEvent(val action: String? = null, val currentTime: Long? = 0L)
