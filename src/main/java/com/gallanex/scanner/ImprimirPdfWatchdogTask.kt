/*
 * On each run, checks the enviado flag set by ImprimirPdfSendTask and cancels the shared timer
 * once it is true.
 */
package com.gallanex.scanner

import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

// Tarea para el watchdog
class ImprimirPdfWatchdogTask internal constructor(
    private val enviado: Ref.BooleanRef,
    private val timer: Timer
) : TimerTask() {
    override fun run() {
        if (enviado.element) {
            timer.cancel()
            println("Temporizador cancelado")
        }
    }
}
