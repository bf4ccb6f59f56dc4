/*
 * Wraps the SQLite database opened by DatabaseOpenHelper as one shared instance: getInstance
 * builds it once, and open must run first because the methods go through the database field that
 * open sets. Ayah rows live in the ayat table, while read_mark and taddabor hold only ayat ids.
 * Those two tables are created on demand and joined back to ayat on ogc_fid. Every row is turned
 * into an Ayah by getAyahFromCursor, which reads columns by position, so the column order of ayat
 * is part of the contract.
 */
package com.garnenex.android.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.javahelps.externalsqliteimporter.ExternalSQLiteOpenHelper
import com.garnenex.android.models.Ayah

/**
 * The constructor is private, so instances come only from getInstance.
 */
class DatabaseAccess private constructor(context: Context, sourceDirectory: String?) {
    companion object {

        /**
         * Cached after the first getInstance call; later calls return it and ignore their context
         * and sourceDirectory arguments.
         */
        private var instance: DatabaseAccess? = null

        private const val TABLE_READ = "read_mark"
        private const val TABLE_TADDABOR = "taddabor"
        private const val TABLE_AYAT = "ayat"

        private const val READ_ID = "read_id"
        private const val TADDABOR_ID = "taddabor_id"
        /**
         * Primary-key column of ayat; both id tables reference it.
         */
        private const val AYAH_ID = "ogc_fid"

        fun getInstance(context: Context, sourceDirectory: String?): DatabaseAccess {
            if (instance == null) {
                instance = DatabaseAccess(context, sourceDirectory)
            }
            return instance!!
        }
    }

    private var openHelper: ExternalSQLiteOpenHelper? = null
    private var database: SQLiteDatabase? = null

    init {
        // A given directory is passed to the helper as its source; otherwise the helper's default
        // constructor is used.
        openHelper = if (sourceDirectory != null) DatabaseOpenHelper(
                context,
                sourceDirectory
        ) else DatabaseOpenHelper(context)
    }

    /**
     * Opens the database for insert or query operations.
     */
    fun open() {
        // Stores the writable handle used by the queries and deletes below; calling open again
        // replaces it.
        this.database = openHelper!!.writableDatabase
    }

    /**
     * Closes the database.
     */
    fun close() {
        // The safe call makes close before open a no-op.
        database?.close()
    }

    /**
     * Retrieves the values of the ayat which are marked as read.
     */
    // Read Table
    fun getReadValues(): ArrayList<Ayah> {
        // Creates read_mark if needed, so the join does not throw on a database that lacks it.
        createReadMarkTable()
        val result = arrayListOf<Ayah>()
        // The inner join keeps only ayat whose ogc_fid has a row in read_mark.
        val cursor = database!!.rawQuery("SELECT * FROM " + TABLE_AYAT + " JOIN " + TABLE_READ + " ON " + TABLE_AYAT + "." + AYAH_ID + " = " + TABLE_READ + "." + READ_ID, null)

        // On an empty result moveToFirst leaves the cursor after last, so the loop runs zero times
        // and an empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val ayah = getAyahFromCursor(cursor)
            result.add(ayah)
            cursor.moveToNext()
        }
        cursor.close()

        return result
    }

    /**
     * Retrieves the pages numbers of the ayat which are marked as read.
     */
    fun getReadPages(): ArrayList<Int> {
        createReadMarkTable()
        val result = arrayListOf<Int>()
        val cursor = database!!.rawQuery("SELECT * FROM " + TABLE_AYAT + " JOIN " + TABLE_READ + " ON " + TABLE_AYAT + "." + AYAH_ID + " = " + TABLE_READ + "." + READ_ID, null)

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val ayah = getAyahFromCursor(cursor)
            // One entry is added per read ayah, so a page with three read ayat appears three
            // times.
            result.add(ayah.pageNum)
            cursor.moveToNext()
        }
        cursor.close()

        return result
    }

    /**
     * Creates the Read table.
     */
    fun createReadMarkTable() {
        // READ_ID is the primary key, so each ayah id can be marked only once.
        database!!.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_READ($READ_ID INTEGER PRIMARY KEY, FOREIGN KEY($READ_ID) REFERENCES $TABLE_AYAT($AYAH_ID) );")
    }

    /**
     * Adds a new value to the Read table.
     */
    fun addReadValue(id: Int) {

        createReadMarkTable()

        val content = ContentValues()
        content.put(READ_ID, id)
        // A duplicate id violates the primary key, and SQLiteDatabase.insert reports that by
        // returning -1 rather than throwing.
        openHelper!!.writableDatabase.insert(TABLE_READ, null, content)
    }

    /**
     * Deletes a value from the Read table.
     */
    fun deleteReadItem(id: Int) {
        // Removes the row whose read_id equals id; an id that is not marked leaves the table
        // unchanged.
        database!!.delete(TABLE_READ, READ_ID + " = " + id, null)
    }

    /**
     * Creates the Taddabor table.
     */
    // Taddabor Table
    fun createTaddaborTable() {
        database?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_TADDABOR($TADDABOR_ID INTEGER PRIMARY KEY, FOREIGN KEY($TADDABOR_ID) REFERENCES $TABLE_AYAT($AYAH_ID) );")

    }

    /**
     * Deletes all rows of the Taddabor table.
     */
    fun deleteTaddaborTable() {
        try {

            // Empties the rows but keeps the table; an SQLiteException, such as when the table was
            // never created, is caught and ignored.
            database?.execSQL("delete from $TABLE_TADDABOR")
        } catch (e: SQLiteException) {

        }
    }

    /**
     * Adds new Tadabborat to the Tadabbor List.
     */
    fun addTaddaborValues(id: Array<Int>) {

        createTaddaborTable()
        // Each id gets its own insert, and an id already present fails on the primary key without
        // stopping the loop.
        for (i in id) {
            val content = ContentValues()
            content.put(TADDABOR_ID, i)
            openHelper!!.writableDatabase.insert(TABLE_TADDABOR, null, content)
        }
    }

    /**
     * Retrieves the Tadabbor Ayat of a specific page.
     */
    fun getTaddaborAyahs(page: Int): ArrayList<String> {
        createTaddaborTable()
        val result = arrayListOf<String>()
        val cursor = database?.rawQuery(
                ("SELECT * FROM $TABLE_AYAT JOIN $TABLE_TADDABOR ON " + TABLE_AYAT + "." + AYAH_ID +
                        " = " + TABLE_TADDABOR + "." + TADDABOR_ID + " AND " + TABLE_AYAT + ".safha='" + page + "'"), null
        )

        cursor?.moveToFirst()
        while (!cursor!!.isAfterLast) {
            val ayah = getAyahFromCursor(cursor)
            // Keys have the form sura-ayah, e.g. sura 2, ayah 255 gives "2-255".
            result.add("${ayah.suraNum}-${ayah.ayahNum}")
            cursor.moveToNext()
        }
        cursor.close()

        return result
    }

    // Ayat Table
    /**
     * Retrieves a list of Ayat based on the query arguments passed.
     */
    fun getAyah(sura: Int, juza: Int, page: Int, hizb: Int, text: String): ArrayList<Ayah> {
        val list = arrayListOf<Ayah>()
        // Each non-zero argument adds an AND filter, so zero means no filter for that field; e.g.
        // sura 2 and page 5 give " AND sura= 2 AND safha='5'".
        var condition = ""

        if (sura != 0)
            condition += " AND sura= $sura"
        if (juza != 0)
            condition += " AND juza='$juza'"
        if (page != 0)
            condition += " AND safha='$page'"
        if (hizb != 0)
            condition += " AND hizb='$hizb'"

        val cursor = database?.rawQuery(
                "SELECT * FROM $TABLE_AYAT WHERE ( nass_safy LIKE ? OR text LIKE ? )$condition",
                arrayOf("%$text%", "%$text%")
        )
        cursor?.moveToFirst()
        while (!cursor!!.isAfterLast) {
            val ayah = getAyahFromCursor(cursor)
            list.add(ayah)
            cursor.moveToNext()
        }
        cursor.close()

        return list
    }

    /**
     * Retrieves an Ayah based on the passed Aya number and Sura number.
     */
    fun getAyah(aya: Int, sura: Int): Ayah {
        // A default Ayah is returned when no row matches the aya and sura.
        val result = Ayah()
        val cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE aya = $aya AND sura = $sura", null)
        cursor.moveToFirst()
        if (!cursor.isAfterLast) {
            // also closes the cursor after the Ayah is built and before it is returned.
            return getAyahFromCursor(cursor).also { cursor.close() }
        }
        cursor.close()

        return result
    }

    /**
     * Retrieves the first Ayah in a given page.
     */
    fun getFirstAyahPage(page: Int): Ayah {

        val result = Ayah()
        // With no ORDER BY, "first" means the first row that SQLite returns for that page.
        val cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE safha='$page'", null)
        cursor.moveToFirst()
        if (!cursor.isAfterLast) {
            return getAyahFromCursor(cursor).also { cursor.close() }
        }
        cursor.close()

        return result
    }

    /**
     * Retrieves the Ayah requested based on the id passed.
     */
    fun getAyahById(id: Int, next: Boolean): Ayah? {
        var cursor: Cursor
        // When next is true, the query finds the row with the smallest ogc_fid above id; otherwise
        // it looks up id itself. Both return null when nothing matches, e.g. next after the last
        // ayah.
        if (next) {
            cursor =
                    database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE ogc_fid > $id ORDER BY ogc_fid LIMIT 1", null)
        } else {
            cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE ogc_fid = $id", null)
        }


        var result: Ayah? = null
        cursor.moveToFirst()
        if (!cursor.isAfterLast) {
            result = getAyahFromCursor(cursor)
        }
        cursor.close()

        return result
    }

    /**
     * Retrieves the number of the last Ayah in the given Sura.
     */
    fun getSuraLength(currentSura: Int): Int {

        val cursor = database!!.rawQuery("SELECT * FROM $TABLE_AYAT WHERE sura= $currentSura", null)
        // Column 3 of the last row holds the ayah number, so the result is that ayah's number; an
        // unknown sura yields an empty cursor and 0.
        cursor.moveToLast()
        return (if (!cursor.isAfterLast) {
            cursor.getInt(3)
        } else {
            0
        }).also { cursor.close() }


    }

    /**
     * Retrieves the Ayah object from a Cursor object.
     */
    private fun getAyahFromCursor(cursor: Cursor): Ayah {
        // Column positions are 0 id, 2 sura, 3 ayah, 4 text, 5 textSafy, 6 page, 7 hizb and 8
        // juza; juza, page and hizb are read as strings and parsed, so a non-numeric value throws
        // NumberFormatException.
        val ayah = Ayah()

        ayah.suraNum = cursor.getInt(2)
        ayah.juza = cursor.getString(8).toInt()
        ayah.pageNum = cursor.getString(6).toInt()
        ayah.hizb = cursor.getString(7).toInt()
        ayah.text = cursor.getString(4)
        ayah.textSafy = cursor.getString(5)
        ayah.ayahNum = cursor.getInt(3)
        ayah.id = cursor.getInt(0)

        return ayah
    }
}
