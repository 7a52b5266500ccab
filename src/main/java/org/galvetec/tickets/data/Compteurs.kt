package org.galvetec.tickets.data

import org.json.JSONObject

/** Compteurs non lus : messages du chat et notifications. */
data class Compteurs(
    val messages: Int = 0,
    val notifications: Int = 0,
) {
    /** Derived, so that copy(notifications = 0) lowers it too. */
    val total get() = messages + notifications

    companion object {
        fun de(o: JSONObject) = Compteurs(
            messages = o.optInt("messages"),
            notifications = o.optInt("notifications"),
        )
    }
}
