/*
 * Holds one seller's profile, zone and account figures, parsed from a JSON object by the companion
 * factory.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/**
 * commissionPct and commission default to zero, so a Vendeur can be built without commission data.
 */
data class Vendeur(
    val id: Int,
    val nom: String,
    val telephone: String,
    val zoneId: Int,
    val zone: String,
    val actif: Boolean,
    val aVerser: Int,
    val ticketsRestants: Int,
    val totalVendu: Int,
    val commissionPct: Double = 0.0,
    val commission: Int = 0,
) {
    companion object {
        /**
         * Only id and nom throw JSONException when absent; actif defaults to true. A NaN read for
         * commission_pct becomes 0.0, like a missing key.
         */
        fun de(o: JSONObject) = Vendeur(
            id = o.getInt("id"),
            nom = o.getString("nom"),
            telephone = o.optString("telephone"),
            zoneId = o.optInt("zone_id"),
            zone = o.optString("zone", ""),
            actif = o.optBoolean("actif", true),
            aVerser = o.optInt("a_verser"),
            ticketsRestants = o.optInt("tickets_restants"),
            totalVendu = o.optInt("total_vendu"),
            commissionPct = o.optDouble("commission_pct", 0.0).let { if (it.isNaN()) 0.0 else it },
            commission = o.optInt("commission"),
        )
    }
}
