/*
 * Wraps one named SharedPreferences file with a single editor created in the constructor.
 * putObject and clearObject only stage changes on that editor, and nothing is stored until commit.
 * getObject reads the stored file, so values staged but not committed are not returned.
 */
package com.garnenex.android.preferences

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * Keeps objects in SharedPreferences as JSON.
 */
class ComplexPreferences private constructor(context: Context, name: String, mode: Int) {
    private val preferences: SharedPreferences = context.getSharedPreferences(name, mode)
    private val editor: SharedPreferences.Editor = preferences.edit()

    fun putObject(key: String, obj: Any) {
        editor.putString(key, GSON.toJson(obj))
    }

    fun <T> getObject(key: String, type: Class<T>): T? {
        // A missing key gives null rather than an error.
        val json = preferences.getString(key, null) ?: return null
        return GSON.fromJson(json, type)
    }

    fun clearObject() {
        editor.clear()
    }

    fun commit() {
        editor.commit()
    }

    companion object {
        private val GSON = Gson()

        fun getComplexPreferences(context: Context, name: String, mode: Int): ComplexPreferences {
            return ComplexPreferences(context, name, mode)
        }
    }
}
