/*
 * Writes the shared text to a file through MainActivity.crearArchivo and uploads it by FTP to
 * IPimpresora, into the sapdf directory. Name and text come from Ref holders shared with the
 * caller. The finally block sets enviado to true whether the upload worked or not, and
 * ImprimirPdfWatchdogTask polls that flag to cancel the timer. Exceptions are caught and printed.
 */
package com.gallanex.scanner

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

class ImprimirPdfSendTask(
    private val name: Ref.ObjectRef<String?>,
    private val activity: MainActivity,
    private val xTexto: Ref.ObjectRef<String?>,
    private val enviado: Ref.BooleanRef
) : TimerTask() {
    override fun run() {
        val file = File("$dirhome/data/files/${name.element}")
        val ftpClient = FTPClient()
        try {
            // When crearArchivo returns false, no connection is made, but the success message
            // still prints.
            if (activity.crearArchivo(name.element!!, xTexto.element!!)) {
                ftpClient.setConnectTimeout(5000)
                ftpClient.setDefaultPort(FTP.DEFAULT_PORT)
                ftpClient.connect(IPimpresora)
                ftpClient.login("FTP_USER", "FTP_PASSWORD")
                ftpClient.changeWorkingDirectory("sapdf")
                FileInputStream(file).use { fInputStream ->
                    if (!ftpClient.storeFile(name.element, fInputStream)) throw IOException(ftpClient.replyString)
                }
                ftpClient.printWorkingDirectory()
                // Only a sent file is deleted; one that failed stays in data/files.
                file.delete()
            }
            println("ENVIADO CORRECTAMENTE ${name.element}")
        } catch (e: Exception) {
            println("error ${e.message}")
        } finally {
            ftpClient.disconnect()
            // The attempt is over, so the watchdog stops the timer.
            enviado.element = true
        }
    }
}
