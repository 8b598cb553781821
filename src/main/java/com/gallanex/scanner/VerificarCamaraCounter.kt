/*
 * Ignores its string argument and adds one to the shared counter on each call.
 */
package com.gallanex.scanner

import kotlin.jvm.internal.Ref

internal class VerificarCamaraCounter internal constructor(private val cant: Ref.IntRef) : (String) -> Unit {
    override fun invoke(str: String) {
        cant.element += 1
    }
}
