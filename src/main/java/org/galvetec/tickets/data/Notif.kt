/*
 * Builds a Notif from one JSON object.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

data class Notif(
    val id: Int,
    val type: String,
    val titre: String,
    val message: String,
    val lue: Boolean,
    val creeLe: String?,
) {
    companion object {
        /**
         * getInt makes id mandatory, throwing when it is absent; lue is true only for the value 1,
         * and a null cree_le stays null.
         */
        fun de(o: JSONObject) = Notif(
            id = o.getInt("id"),
            type = o.optString("type"),
            titre = o.optString("titre"),
            message = o.optString("message"),
            lue = o.optInt("lue") == 1,
            creeLe = o.texteOuNull("cree_le"),
        )
    }
}
