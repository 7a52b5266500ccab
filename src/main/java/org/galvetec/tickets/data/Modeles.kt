/*
 * Helpers that read JSON: a null-aware string read, an array read that never returns null, and an
 * array-to-list mapper.
 */
package org.galvetec.tickets.data

import org.json.JSONArray
import org.json.JSONObject

// --- Parsing JSON minimal (implémentations Kotlin simples) ---
fun JSONObject.texteOuNull(cle: String): String? = if (isNull(cle)) null else optString(cle)

fun JSONObject.tableau(cle: String): JSONArray = optJSONArray(cle) ?: JSONArray()

fun <T> JSONArray.liste(f: (JSONObject) -> T): List<T> {
    val l = mutableListOf<T>()
    // getJSONObject throws if an element is not an object.
    for (i in 0 until length()) l.add(f(getJSONObject(i)))
    return l
}
