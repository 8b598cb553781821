/*
 * Exercises the settings screen, opened from the main menu, against the scanner_preferences store
 * it shares with MainActivity. The tests check the keys written on save, the xreset flag that
 * makes the main screen reload, and the confirmation asked when leaving with unsaved edits. The
 * password import runs against a separate local HTTP server process; the JVM proxy properties send
 * the app's plain HTTP requests to it, and the test waits until its port accepts connections.
 */
package com.gallanex.scanner

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ToggleButton
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {

    /**
     * Reads the whole saved map again on each use.
     */
    private val guardado get() = RuntimeEnvironment.getApplication().getSharedPreferences("scanner_preferences", 0).all

    private fun config(main: MainActivity) = menu(main, 1, ConfigActivity::class.java)!!.get()

    /**
     * Idling the main looper lets posted work run, such as dialogs and finishing.
     */
    private fun pulsar(config: ConfigActivity, id: Int) {
        config.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun guardaLaConfiguracion() {
        val config = config(iniciar("dire" to "planta.example", "frigo" to "7", "namefrigo" to "Planta Sur",
            "rsocial" to "Sur", "tipo" to "medias").get())
        config.findViewById<EditText>(R.id.txtid).setText("D9")
        config.findViewById<EditText>(R.id.txtrsocial).setText("Norte")
        config.findViewById<EditText>(R.id.txtip).setText("otra.example")
        config.findViewById<CheckBox>(R.id.cbcamweb).isChecked = true
        config.findViewById<ToggleButton>(R.id.toggleButton).isChecked = true
        // xreset is a global that outlives screens, so it is cleared first to show that saving
        // sets it.
        xreset = false
        pulsar(config, R.id.btnsave)
        assertEquals("Guardado con éxito", ShadowToast.getTextOfLatestToast())
        assertTrue(xreset)
        // The checked toggle saves "cajas" in place of "medias", and the checkbox saves camaraweb
        // as "true".
        assertEquals(mapOf("dire" to "otra.example", "frigo" to "7", "namefrigo" to "Planta Sur", "camaraweb" to "true",
            "rsocial" to "Norte", "xdisp" to "D9", "tipo" to "cajas"), guardado)
        // A fresh start with no new settings loads the URL from what was just saved.
        val web = iniciar().get().findViewById<WebView>(R.id.webview)
        assertEquals("http://otra.example?xdisp=D9&frigo=7&tipo=cajas&rsocial=Norte", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun volverPreguntaSiHayCambiosSinGuardar() {
        val main = iniciar("dire" to "planta.example").get()
        val sinCambios = config(main)
        // With nothing changed, back finishes at once, without a dialog.
        pulsar(sinCambios, R.id.btnback)
        assertTrue(sinCambios.isFinishing)
        val config = config(main)
        config.findViewById<EditText>(R.id.txtid).setText("Otro")
        pulsar(config, R.id.btnback)
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("No se grabaron los cambios, ¿Desea salir igual?", shadowOf(dialogo).title)
        // The negative answer keeps the screen open; the positive one below closes it.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(config.isFinishing)
        pulsar(config, R.id.btnback)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(config.isFinishing)
    }

    @Test
    fun reiniciarRecargaLaPantallaPrincipal() {
        val main = iniciar("dire" to "planta.example")
        val config = config(main.get())
        pulsar(config, R.id.btnreset)
        assertTrue(xreset && config.isFinishing)
        val web = main.get().findViewById<WebView>(R.id.webview)
        // Blanking the page first means only a reload in onResume can bring the configured address
        // back.
        web.loadUrl("about:blank")
        // pause and resume run onResume, which clears xreset and loads the page again.
        main.pause().resume()
        assertFalse(xreset)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("http://planta.example?"))
    }

    @Test
    fun importaLaConfiguracionPorContrasena() {
        // Takes a free port from a socket that is closed at once, for the server process to bind.
        val puerto = ServerSocket(0).use { it.localPort }
        // Uses the running JVM's own java binary to run the single-file source.
        val java = ProcessHandle.current().info().command().get()
        val api = ProcessBuilder(java, "stubs/ScannerApi.java", "$puerto", "stubs/claves.txt").inheritIO().start()
        // Routes the app's plain HTTP requests through the local server on this port.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "$puerto")
        try {
            esperar { runCatching { Socket("127.0.0.1", puerto).close() }.isSuccess }
            val config = config(iniciar().get())
            val buscar = config.findViewById<Button>(R.id.btnbuscar)
            fun importar(clave: String) {
                config.findViewById<EditText>(R.id.txtclave).setText(clave)
                buscar.performClick()
                // The button is disabled while a request runs, so its return to enabled marks the
                // end.
                esperar { buscar.isEnabled }
            }
            importar("frio2026")
            // This password's row gives plant 7, "Planta Sur", which is shown and saved, and the
            // button text returns to "BUSCAR".
            assertEquals("Planta Sur", config.findViewById<EditText>(R.id.txtfrigo).text.toString())
            assertEquals(listOf("7", "Planta Sur"), listOf(guardado["frigo"], guardado["namefrigo"]))
            assertEquals("BUSCAR", buscar.text)
            importar("otra")
            // An unknown password gets empty fields back, which is reported as a wrong password.
            assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast())
            api.destroy()
            api.waitFor()
            importar("frio2026")
            // Once the process is gone, the same password gives "Sin conexión".
            assertEquals("Sin conexión", ShadowToast.getTextOfLatestToast())
        } finally {
            api.destroy()
            // Cleared so that later tests are not routed through the proxy.
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }
}
