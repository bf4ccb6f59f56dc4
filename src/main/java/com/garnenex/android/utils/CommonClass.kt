/*
 * Keeps the reader's current verse and its settings (recitation, commentator, background colour,
 * lock-screen flag, reflection timestamp) as one Ayah object stored through PrefUtils. Each setter
 * reads the stored verse, changes its AyahHelper and writes the whole object back. Each getter
 * reads that object and returns a fixed default when the verse or helper is absent. initPref seeds
 * the store. Database calls are wrapped in open/close pairs.
 */
package com.garnenex.android.utils

import android.annotation.SuppressLint
import android.content.Context

import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.models.Ayah
import com.garnenex.android.models.AyahHelper
import com.garnenex.android.models.Mofser
import com.garnenex.android.models.Recitation
import com.garnenex.android.preferences.PrefUtils

@SuppressLint("StaticFieldLeak")
class CommonClass(val ctx:Context, var databaseAccess: DatabaseAccess?) {

    /**
     * Does nothing when databaseAccess is null or the page has no first verse.
     */
    fun setAyahAtPage(page: Int){
        databaseAccess?.open()
        val ayah = databaseAccess?.getFirstAyahPage(page)
        databaseAccess?.close()
        if(ayah != null)
            setAyah(ayah)
    }
    /**
     * Replaces the incoming verse's helper with the stored one, so moving to another verse keeps
     * the current settings.
     */
    fun setAyah(ayah: Ayah){
        ayah.ayahHelper = getAyahHelper()
        PrefUtils.setCurrentAyah(ayah,ctx)
    }
    /**
     * If no verse is stored yet, getAyah returns a blank Ayah, and that blank verse is saved with
     * the new recitation.
     */
    fun setRec(rec: Recitation){
        var ayah = getAyah()
        val helper =  getAyahHelper()
        helper.recitation = rec
        ayah.ayahHelper = helper
        PrefUtils.setCurrentAyah(ayah,ctx)
    }
    /**
     * This default matches the recitation in initPref, so the two copies must be changed together.
     */
    fun getRec():Recitation{
        return PrefUtils.getCurrentAyah(ctx)?.ayahHelper?.recitation?:
        Recitation().apply {
            id = "1"
            musshaf_type = "مرتل"
            rewaya = "حفص عن عاصم"
            audio_url = "https://verse.mp3quran.net/data/Yasser_Ad-Dussary_128kbps/"
            name = "ياسر الدوسري"
        }
    }
    fun getTadabborTime():String{
        return PrefUtils.getCurrentAyah(ctx)?.ayahHelper?.tadabborTimeStamp?:""
    }
    fun setTadabborTime(time:String){
        var ayah = getAyah()
        val helper =  getAyahHelper()
        helper.tadabborTimeStamp = time
        ayah.ayahHelper = helper
        PrefUtils.setCurrentAyah(ayah,ctx)
    }
    /**
     * A newly created helper is not saved here; the caller must write it back.
     */
    private fun getAyahHelper(): AyahHelper{
         val ayah = PrefUtils.getCurrentAyah(ctx)
        var helper = ayah?.ayahHelper
        if (helper == null)
            helper = AyahHelper()
        return helper
    }
    /**
     * Unlike the other setters, this saves nothing when no verse is stored, so the commentator is
     * dropped.
     */
    fun setMofser(mofser: Mofser){
        val ayah = PrefUtils.getCurrentAyah(ctx)
        var helper = ayah?.ayahHelper
        if(helper == null){
            helper = AyahHelper()
            ayah?.ayahHelper = helper
        }
        helper.mofser = mofser
        if(ayah != null)
            PrefUtils.setCurrentAyah(ayah,ctx)
    }
    fun getMofser():Mofser?{
         return PrefUtils.getCurrentAyah(ctx)?.ayahHelper?.mofser
    }
    fun getAyah(): Ayah {
        return PrefUtils.getCurrentAyah(ctx)?: Ayah()
    }
    fun  initPref(){
        var ayah = Ayah()
        // With no database, the seeded verse is a blank Ayah, but the default settings are still
        // stored.
        databaseAccess?.let {
            it.open()
            ayah = it.getAyah(1,1,1,1,"بسم الله الرحمن الرحيم")[0]
            // The read-mark table is created only during this first-run setup.
            it.createReadMarkTable()
            it.close()
        }

        val helper =  AyahHelper()
        helper.recitation = Recitation().apply {
            id = "1"
            musshaf_type = "مرتل"
            rewaya = "حفص عن عاصم"
            audio_url = "https://verse.mp3quran.net/data/Yasser_Ad-Dussary_128kbps/"
            name = "ياسر الدوسري"
        }
        helper.background = "#FFFFFF"
        helper.lockScreen = true
        helper.mofser = Mofser("السعدي",2)
        ayah.ayahHelper = helper
        PrefUtils.setCurrentAyah(ayah,ctx)

    }
    fun getScreenIsLock(): Boolean {

        // Defaults to true, the same as initPref.
        return PrefUtils.getCurrentAyah(ctx)?.ayahHelper?.lockScreen?:true
    }
    fun setLockScreen(lock:Boolean){
        var ayah = getAyah()
        val helper =  getAyahHelper()
        helper.lockScreen = lock
        ayah.ayahHelper = helper
        PrefUtils.setCurrentAyah(ayah,ctx)
    }
    fun getBackground(): String {
        // The fallback is the same as the colour that initPref sets.
        return PrefUtils.getCurrentAyah(ctx)?.ayahHelper?.background?:"#FFFFFF"
    }
    fun setBackground(background:String){
        var ayah = getAyah()
        val helper =  getAyahHelper()
        helper.background = background
        ayah.ayahHelper = helper
        PrefUtils.setCurrentAyah(ayah,ctx)
    }

}
