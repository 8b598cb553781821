/*
 * Downloads three text files over FTP into data/files under dirhome. onImportarCamara calls
 * downloadAndSaveFile once per file, and each call opens its own connection, logs in and runs a
 * passive binary transfer. If camara.txt fails, the other two files are not fetched.
 */
package com.gallanex.scanner

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

interface ImportadorCamara {
    /**
     * Returns false on any exception or when the server reports no modification time. The finally
     * block logs out and disconnects, and swallows an IOException from either step.
     */
    fun downloadAndSaveFile(server: String, portNumber: Int, user: String, password: String,
                            filename: String, localFile: File): Boolean {
        var ftp: FTPClient? = null

        try {
            ftp = FTPClient()
            ftp.connectTimeout = 5000
            ftp.connect(server, portNumber)
            println("Connected. Reply: " + ftp.replyString)

            ftp.login(user, password)
            println("Logged in")
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            println("Downloading")
            // Passive mode makes the client open the data connection, so it is set before the
            // transfer.
            ftp.enterLocalPassiveMode()

            // a file the server reports no modification time for is treated as missing
            ftp.getModificationTime(filename) ?: return false

            var success: Boolean
            // The local file is opened only after the modification-time check, so a missing remote
            // file leaves any existing local copy untouched.
            BufferedOutputStream(FileOutputStream(localFile)).use { outputStream ->
                success = ftp.retrieveFile(filename, outputStream)
            }

            return success

        } catch (e: Exception) {
            return false
        } finally {
            try {
                try {
                    ftp!!.logout()
                } finally {
                    ftp!!.disconnect()
                }
            } catch (e: IOException) {
            }
        }
    }

    fun onImportarCamara(): Boolean {
        val fileCamara = File(dirhome+"/data/files/camara.txt")
        val filePatentes = File(dirhome+"/data/files/patentes.txt")
        val fileRutas = File(dirhome+"/data/files/ruta.txt")
        var ok: Boolean

        ok = downloadAndSaveFile(IPdirex, 49172, "sa", "PASSWORD_PLACEHOLDER", "camara.txt", fileCamara)
        if (ok)
        {
            // The patentes.txt result is ignored; only camara.txt and ruta.txt decide the return
            // value.
            downloadAndSaveFile(IPdirex, 49172, "sa", "PASSWORD_PLACEHOLDER", "patentes.txt", filePatentes)
            ok = downloadAndSaveFile(IPdirex, 49172, "sa", "PASSWORD_PLACEHOLDER", "ruta.txt", fileRutas)
        } else
            return false

        return ok
    }
}
