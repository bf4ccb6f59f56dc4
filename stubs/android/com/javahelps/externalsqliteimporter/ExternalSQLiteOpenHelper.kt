// A stand-in for the External SQLite Importer library (com.javahelps.externalsqliteimporter),
// which is not served here. It opens a prepared SQLite database, importing it on first open:
// - (context, name, factory, version): from the app's assets/databases/<name>, via the served
//   SQLiteAssetHelper;
// - (context, name, sourceDirectory, factory): by copying <sourceDirectory>/<name> into the app's
//   database directory, stamped with version 1.
package com.javahelps.externalsqliteimporter

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import java.io.File

open class ExternalSQLiteOpenHelper : SQLiteAssetHelper {

    private val source: File?
    private val target: File?

    constructor(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
    ) : super(context, name, factory, version) {
        source = null
        target = null
    }

    constructor(
        context: Context,
        name: String,
        sourceDirectory: String,
        factory: SQLiteDatabase.CursorFactory?
    ) : super(context, name, context.getDatabasePath(name).parent, factory, SOURCE_VERSION) {
        source = File(sourceDirectory, name)
        target = context.getDatabasePath(name)
    }

    @Synchronized
    override fun getWritableDatabase(): SQLiteDatabase {
        if (source != null && target != null) importFrom(source, target)
        return super.getWritableDatabase()
    }

    private fun importFrom(source: File, target: File) {
        if (target.exists()) return
        if (!source.isFile) throw SQLiteException("Cannot import database: $source does not exist")
        target.parentFile?.mkdirs()
        val partial = File(target.path + ".import")
        source.copyTo(partial, overwrite = true)
        SQLiteDatabase.openDatabase(partial.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.version = SOURCE_VERSION
        }
        for (suffix in listOf("-journal", "-wal", "-shm")) File(partial.path + suffix).delete()
        if (!partial.renameTo(target)) throw SQLiteException("Cannot import database into $target")
    }

    private companion object {
        const val SOURCE_VERSION = 1
    }
}
