package org.galvetec.tickets.data

import android.content.Context
import android.content.SharedPreferences

// Session locale (jeton + rôle + nom + téléphone) — stockée dans des préférences partagées.
class Session(context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app's user ID.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background, but the getter sees the new value at once. Setting
     * null removes the key.
     */
    var jeton: String?
        get() = prefs.getString("jeton", null)
        set(v) = prefs.edit().putString("jeton", v).apply()

    var role: String?
        get() = prefs.getString("role", null)
        set(v) = prefs.edit().putString("role", v).apply()

    var nom: String?
        get() = prefs.getString("nom", null)
        set(v) = prefs.edit().putString("nom", v).apply()

    // Numéro de téléphone de l'utilisateur connecté.
    var telephone: String?
        get() = prefs.getString("telephone", null)
        set(v) = prefs.edit().putString("telephone", v).apply()

    fun deconnecter() {
        // On efface jeton + nom ; rôle et téléphone sont conservés.
        prefs.edit().remove("jeton").remove("nom").apply()
    }
}
