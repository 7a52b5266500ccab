/*
 * Parses a preview JSON object into counts, profile names, prices and at most the first four
 * ticket codes, using the tableau and liste helpers.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Apercu(val nombre: Int, val valeurTotale: Int, val profils: List<String>, val prix: List<Int>, val premiersCodes: List<String>) {
    companion object {
        /**
         * optInt gives 0 when nombre or valeur_totale is absent.
         */
        fun de(o: JSONObject): Apercu {
            val profils = o.tableau("profils")
            val prix = o.tableau("prix")
            return Apercu(
                nombre = o.optInt("nombre"),
                valeurTotale = o.optInt("valeur_totale"),
                profils = (0 until profils.length()).map { profils.getString(it) },
                prix = (0 until prix.length()).map { prix.getInt(it) },
                premiersCodes = o.tableau("tickets").liste { it.getString("code") }.take(4),
            )
        }
    }
}
