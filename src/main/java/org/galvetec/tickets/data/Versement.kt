/*
 * Holds a seller's declared payment, built from JSON, with a derived shortfall and a display label
 * for the payment mode.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/**
 * Versement déclaré par un vendeur.
 */
data class Versement(
    val id: Int,
    val zone: String,
    val vendeur: String,
    val montant: Int,
    val attendu: Int,
    val mode: String,
    val operateur: String?,
    val reference: String?,
    val statut: String,
    val declareLe: String?,
    val noteAdmin: String?
) {
    /** Écart = montant attendu − montant déclaré. */
    val ecart: Int get() = attendu - montant
    /**
     * Only the exact mode "especes" gives the cash label; any other mode shows the operator, or
     * "Mobile Money" when the operator is null.
     */
    val libelleMode: String
        get() = if (mode == "especes") "Espèces"
        else operateur ?: "Mobile Money"

    companion object {
        /**
         * getInt throws JSONException when id is missing; other keys fall back to defaults, e.g.
         * an absent mode becomes "especes" and absent amounts 0.
         */
        fun de(o: JSONObject) = Versement(
            id = o.getInt("id"),
            zone = o.optString("zone", ""),
            vendeur = o.optString("vendeur", ""),
            montant = o.optInt("montant"),
            attendu = o.optInt("attendu"),
            mode = o.optString("mode", "especes"),
            operateur = o.texteOuNull("operateur"),
            reference = o.texteOuNull("reference"),
            statut = o.optString("statut", "en_attente"),
            declareLe = o.texteOuNull("declare_le"),
            noteAdmin = o.texteOuNull("note_admin")
        )
    }
}
