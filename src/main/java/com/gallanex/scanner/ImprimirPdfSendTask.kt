package com.gallanex.scanner

import java.io.File
import java.io.FileInputStream
import java.util.TimerTask

import kotlin.jvm.internal.Ref

import org.apache.commons.net.ftp.FTPClient

class ImprimirPdfSendTask(
    private val name: Ref.ObjectRef<String?>,
    private val activity: MainActivity, xTexto: Ref.ObjectRef<String?>, enviado: Ref.BooleanRef
) : TimerTask() {
    private val xTexto = xTexto
    private val enviado = enviado

    override fun run() {
        val file = File("$dirhome/data/files/${name.element}")
        try {
            val ftpClient = FTPClient()
            if (activity.crearArchivo(name.element!!, xTexto.element!!)) {
                ftpClient.setConnectTimeout(5000)
                ftpClient.setDefaultPort(21)
                ftpClient.connect(IPimpresora)
                ftpClient.login("FTP_USER", "FTP_PASSWORD")
                ftpClient.changeWorkingDirectory("sapdf")
                val fInputStream = FileInputStream(file.toString())
                ftpClient.storeFile(name.element, fInputStream)
                ftpClient.printWorkingDirectory()
                fInputStream.close()
                ftpClient.disconnect()
            }
            println("ENVIADO CORRECTAMENTE ${name.element}")
        } catch (e: Exception) {
            println("error ${e.message}")
        } finally {
            file.delete()
            enviado.element = true
        }
    }
}
