package org.galvetec.tickets.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Compte mémorisé sur cet appareil pour la connexion rapide. Un secret vide = rien de gardé. */
data class CompteEnregistre(
    val role: String,
    val telephone: String,
    val nom: String,
    val secret: String,
) {
    /** Un compte par rôle et par numéro : le même numéro peut être vendeur et administrateur. */
    val cle get() = "$role:$telephone"
}

// Comptes connus de l'appareil — tableau JSON dans des préférences partagées, comme la Session.
class Comptes(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("comptes", Context.MODE_PRIVATE)

    fun liste(): List<CompteEnregistre> = JSONArray(prefs.getString("liste", "[]")).liste {
        CompteEnregistre(it.getString("role"), it.getString("telephone"), it.optString("nom"), it.optString("secret"))
    }

    /** Remplace le compte de même clé ; le dernier enregistré passe en tête de liste. */
    fun enregistrer(role: String, telephone: String, nom: String, secret: String) {
        val c = CompteEnregistre(role, telephone, nom, secret)
        ecrire(listOf(c) + liste().filter { it.cle != c.cle })
    }

    fun oublier(c: CompteEnregistre) = ecrire(liste().filter { it.cle != c.cle })

    /** Secret gardé pour ce compte, ou null s'il n'y en a pas. */
    fun secret(c: CompteEnregistre): String? =
        liste().firstOrNull { it.cle == c.cle }?.secret?.takeIf { it.isNotEmpty() }

    private fun ecrire(comptes: List<CompteEnregistre>) {
        val a = JSONArray()
        for (c in comptes) {
            a.put(JSONObject().put("role", c.role).put("telephone", c.telephone).put("nom", c.nom).put("secret", c.secret))
        }
        prefs.edit().putString("liste", a.toString()).apply()
    }
}
