/*
 * Bundles three mutable, nullable strings named event, play and type, with no logic.
 */
package com.garnenex.android.events

class ServiceAudioEvents() {
    var event: String? = null
    var play: String? = null
    var type: String? = null
}
