/*
 * Stores, loads and clears the current Ayah via ComplexPreferences on the private "user_prefs"
 * store. Save and load share the "current_user_value" key, so changing the key in one means
 * changing it in the other.
 */
package com.garnenex.android.preferences

import android.content.Context
import com.garnenex.android.models.Ayah

object PrefUtils {

    //save current ayah in shared prefs
    fun setCurrentAyah(currentAyah: Ayah, ctx: Context) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "user_prefs", Context.MODE_PRIVATE)
        complexPreferences.putObject("current_user_value", currentAyah)
        complexPreferences.commit()
    }

    //get saved ayah
    fun getCurrentAyah(ctx: Context): Ayah? {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "user_prefs", Context.MODE_PRIVATE)
        // The result is nullable, so callers must handle the case where no ayah was saved.
        return complexPreferences.getObject("current_user_value", Ayah::class.java)
    }

    fun clearCurrentUser(ctx: Context) {
        val complexPreferences = ComplexPreferences.getComplexPreferences(ctx, "user_prefs", Context.MODE_PRIVATE)
        complexPreferences.clearObject()
        // Commit runs after clearing, just as it does after saving.
        complexPreferences.commit()
    }

}
