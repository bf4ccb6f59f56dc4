/*
 * Carries one mutable buffering flag, which stays false until a caller sets it.
 */
package com.garnenex.android.events

class BufferEvent() {
    var isBuffer = false
}
