/*
 * Opens quranona.db through ExternalSQLiteOpenHelper with no cursor factory. One constructor
 * passes schema version 3, and the other takes a source directory and passes no version.
 */
package com.garnenex.android.database

import android.content.Context

import com.javahelps.externalsqliteimporter.ExternalSQLiteOpenHelper

class DatabaseOpenHelper : ExternalSQLiteOpenHelper {

    companion object {
        val SEARCH_DATABASE_NAME = "quranona.db"

        private const val DATABASE_VERSION = 3
    }

    constructor(context: Context) : super(context, SEARCH_DATABASE_NAME, null, DATABASE_VERSION)

    constructor(context: Context, sourceDirectory: String) : super(
            context,
            SEARCH_DATABASE_NAME,
            sourceDirectory,
        null
    )
}
