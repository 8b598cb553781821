package com.gallanex.scanner

import kotlin.jvm.internal.Ref

internal class VerificarCamaraCounter internal constructor(cant: Ref.IntRef) : Function1<String, Unit> {
    private val cant: Ref.IntRef
    override fun invoke(str: String) {
        cant.element += 1
    }

    init {
        this.cant = cant
    }
}
