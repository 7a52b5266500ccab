/*
 * Builds an Alerte from JSON; optString yields an empty string for each missing key.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Alerte(val type: String, val titre: String, val message: String) {
    companion object {
        fun de(o: JSONObject) = Alerte(
            o.optString("type"), o.optString("titre"), o.optString("message")
        )
    }
}
