/*
 * Exception carrying a numeric code; the request helpers use 0 for no connection.
 */
package org.galvetec.tickets.data

class ApiException(message: String, val code: Int) : Exception(message)
