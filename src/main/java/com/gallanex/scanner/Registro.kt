/*
 * Holds one immutable record of five values, with generated equals and copy.
 */
package com.gallanex.scanner

data class Registro(val cb: String, val cod: Int, val unid: Double, val kilos: Double, val description: String)
