package com.gallanex.scanner

import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The shadow records the last loaded URL, the registered interfaces and the chrome client.
     */
    private fun web(main: MainActivity) = shadowOf(main.findViewById<WebView>(R.id.webview))

    @Test
    fun arrancaConLaConfiguracionGuardada() {
        val main = iniciar("dire" to "planta.example:8080/app", "frigo" to "7", "namefrigo" to "Planta Sur",
            "camaraweb" to "false", "rsocial" to "Sur", "xdisp" to "D1", "tipo" to "cajas").get()
        // Every saved key ends up in its global, unchanged.
        assertEquals(listOf("planta.example:8080/app", "7", "Planta Sur", "false", "Sur", "D1", "cajas"),
            listOf(IPdirex, xfrigo, xnamefrigo, xcamaraweb, rsocial, xdispositivo, xtipo))
        assertTrue(File(main.filesDir, "data/files").isDirectory)
        // http is put in front because the address has no scheme, and the parameters follow in a
        // fixed order.
        assertEquals("http://planta.example:8080/app?xdisp=D1&frigo=7&tipo=cajas&rsocial=Sur", web(main).lastLoadedUrl)
    }

    @Test
    fun elMenuAbreLasPantallasYRecarga() {
        val main = iniciar("dire" to "planta.example").get()
        menu(main, 1, ConfigActivity::class.java)
        menu(main, 2, CamaraActivity::class.java)
        // The home button builds the URL again from the current globals, with no restart.
        IPdirex = "otra.example"
        main.findViewById<View>(R.id.btnmenuhome).performClick()
        assertTrue(web(main).lastLoadedUrl.startsWith("http://otra.example?"))
    }

    @Test
    fun importaLaCamaraPorFtp() {
        val home = Files.createTempDirectory("ftp").toFile()
        // Two lines in camara.txt lead to the "2 códigos" toast below.
        File(home, "camara.txt").writeText("779001;5;10.0;9.5;Media res\n779002;3;6.0;5.8;Cuarto\n")
        File(home, "patentes.txt").writeText("AB123CD\n")
        File(home, "ruta.txt").writeText("Ruta 1\n")
        val ftp = servidorFtp(49172, "sa", "PASSWORD_PLACEHOLDER", home)
        try {
            menu<MainActivity>(iniciar("dire" to "127.0.0.1").get(), 3)
            // The import runs on its own thread; its first toast marks the end.
            esperar { ShadowToast.getLatestToast() != null }
        } finally {
            ftp.stop()
        }
        assertEquals("Cámara importada: 2 códigos", ShadowToast.getTextOfLatestToast())
        for (nombre in listOf("camara.txt", "patentes.txt", "ruta.txt"))
            // All three files are copied unchanged into data/files.
            assertEquals(File(home, nombre).readText(), File("$dirhome/data/files/$nombre").readText())
    }

    @Test
    fun laImportacionFallaSinCamaraOSinServidor() {
        val home = Files.createTempDirectory("ftp").toFile()
        // The server offers no camara.txt.
        File(home, "patentes.txt").writeText("AB123CD\n")
        File(home, "ruta.txt").writeText("Ruta 1\n")
        val main = iniciar("dire" to "127.0.0.1").get()
        val ftp = servidorFtp(49172, "sa", "PASSWORD_PLACEHOLDER", home)
        try {
            menu<MainActivity>(main, 3)
            esperar { ShadowToast.getLatestToast() != null }
        } finally {
            ftp.stop()
        }
        assertEquals("No se pudo importar la cámara", ShadowToast.getTextOfLatestToast())
        // Nothing is kept when camara.txt is missing, not even the files that were present.
        assertEquals(0, File("$dirhome/data/files").list()!!.size)
        // Called straight from the test after the server is stopped; it gives false.
        assertFalse(main.onImportarCamara())
    }

    @Test
    fun imprimeLoQueLaPaginaPide() {
        val home = Files.createTempDirectory("ftp").toFile()
        File(home, "sapdf").mkdir()
        val pagina = web(iniciar("impresora" to "127.0.0.1").get()).getJavascriptInterface("Android") as MainActivity
        // The print send goes to the impresora address on port 21 with this user, into the sapdf
        // folder.
        val ftp = servidorFtp(21, "FTP_USER", "FTP_PASSWORD", home)
        try {
            pagina.imprimirPdf("etiqueta.txt", "Pallet 12")
            esperar { !temporizadorActivo() }
        } finally {
            ftp.stop()
        }
        assertEquals("Pallet 12", File(home, "sapdf/etiqueta.txt").readText())
        // After a successful send, the local copy is gone and the timer thread has ended.
        assertFalse(temporizadorActivo() || File("$dirhome/data/files/etiqueta.txt").exists())
        // With no server listening the file is kept and the timer still stops.
        pagina.imprimirPdf("otra.txt", "Pallet 13")
        esperar { !temporizadorActivo() }
        assertFalse(temporizadorActivo())
        assertEquals("Pallet 13", File("$dirhome/data/files/otra.txt").readText())
    }

    /**
     * A Timer thread carries the name given to it, so a live "imprimirPdf" thread means the timer
     * is still running.
     */
    private fun temporizadorActivo() = Thread.getAllStackTraces().keys.any { it.name == "imprimirPdf" }

    @Test
    fun laCamaraWebSoloSeConcedeALaDireccionConfigurada() {
        val respuestas = mutableListOf<String>()
        fun pedido(origen: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origen)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { respuestas += resources.toList() }
            override fun deny() { respuestas += "denegado" }
        }
        val cliente = web(iniciar("dire" to "planta.example:8080", "camaraweb" to "true").get()).webChromeClient
        // Only an origin on the configured host and port gets video capture; any other origin is
        // denied.
        cliente.onPermissionRequest(pedido("http://planta.example:8080/app"))
        cliente.onPermissionRequest(pedido("http://otra.example/app"))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denegado"), respuestas)
        // With camaraweb false, the plain chrome client is used.
        assertFalse(web(iniciar("camaraweb" to "false").get()).webChromeClient is IniciarAplicacionChromeClient)
    }
}
