package com.gallanex.scanner

import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

// Tarea para el watchdog
class ImprimirPdfWatchdogTask internal constructor(
    enviado: Ref.BooleanRef,
    timer: Timer
) : TimerTask() {
    private val enviado = enviado
    private val timer = timer

    override fun run() {
        if (enviado.element) {
            timer.cancel()
            println("Temporizador cancelado")
        }
    }
}
