/*
 * Immutable value of an id plus two text fields, de and apercu.
 */
package org.galvetec.tickets.data

data class Citation(val id: Int, val de: String, val apercu: String)
