/*
 * Parses a discussion thread: deleted message ids become a set, and messages and contact are
 * delegated to their own parsers.
 */
package org.galvetec.tickets.data

import org.json.JSONObject

/** Fil de discussion : messages + messages supprimés + lecture jusqu'à
 *  un message + contact. */
data class Fil(
    val messages: List<Message>,
    val supprimes: Set<Int>,
    val luJusqua: Int,
    val contact: Contact
) {
    companion object {
        fun de(o: JSONObject): Fil {
            // A missing supprimes array gives an empty set; non-numeric entries become 0 through
            // optInt, and duplicates collapse.
            val supprimes = o.optJSONArray("supprimes")?.let { arr ->
                (0 until arr.length()).map { arr.optInt(it) }.toSet()
            } ?: emptySet()
            return Fil(
                o.tableau("messages").liste(Message::de),
                supprimes,
                o.optInt("lu_jusqua"),
                Contact.de(o.optJSONObject("contact"))
            )
        }
    }
}
