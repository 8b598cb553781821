/*
 * Holds the reply fields that ConfigActivity maps with Gson, and any field whose key is absent
 * stays null.
 */
package com.gallanex.scanner

class Datos {
    private var ip: String? = null
    private var rsocial: String? = null
    private var frigo: String? = null
    private var namefrigo: String? = null

    fun getIp(): String? {
        return ip
    }

    fun getRsocial(): String? {
        return rsocial
    }

    fun getFrigo(): String? {
        return frigo
    }

    fun getNamefrigo(): String? {
        return namefrigo
    }
}
