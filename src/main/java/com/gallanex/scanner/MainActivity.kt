/*
 * Hosts the scanner's web app in a WebView and keeps the app-wide settings as top-level variables
 * that the other screens read and write. onCreate copies each saved key from scanner_preferences
 * into these globals, creates data/files under the app's files folder and loads the web app,
 * adding the device, plant, type and company as query parameters. onResume reloads the page when
 * another screen has raised xreset. The popup menu opens the settings or camera screens, or
 * imports the camera list on a background thread. The page reaches imprimirPdf through the object
 * registered as "Android", which hands the sending to two timer tasks.
 */
package com.gallanex.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.Toast
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Timer

import kotlin.jvm.internal.Ref

internal var config = false

internal var tb_enable = true

var xescanear = false

/**
 * Another screen raises this flag. onResume clears it before reloading, so each raise causes one
 * reload.
 */
var xreset = false

internal var tiempoinicio: Date = Calendar.getInstance().time

internal var avanzado = 9

/**
 * Address of the web app. It may carry a scheme, a port and a path; without "://", http is put in
 * front.
 */
var IPdirex = ""

// Print server (ImprimirPdfSendTask), restored from "impresora" in scanner_preferences.
var IPimpresora = "203.0.113.10"

internal var dirpath = ""

internal var dircont = ""

/**
 * Stays empty until onCreate sets it to filesDir, so any path built from it earlier is relative.
 */
var dirhome = ""

internal var estado = "c"

internal var mensaje = ""

var rsocial = ""

var xfrigo = ""

var xnamefrigo = ""

var xtipo = ""

internal var xmodo = ""

internal var xversion = "4.1.1"

var xdispositivo = "User"

var xtexto = ""

var xtitle = ""

/**
 * Kept as the saved string. Only a value that toBoolean() reads as "true", in any case, turns on
 * the web camera client.
 */
var xcamaraweb = "false"

class MainActivity : Activity(), ImportadorCamara {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Settings saved by ConfigActivity; a key not saved yet keeps the global's default.
        val prefs = getSharedPreferences("scanner_preferences", MODE_PRIVATE)
        // Each default is the global's current value, so a missing key leaves that global
        // unchanged.
        IPdirex = prefs.getString("dire", IPdirex)!!
        IPimpresora = prefs.getString("impresora", IPimpresora)!!
        xfrigo = prefs.getString("frigo", xfrigo)!!
        xnamefrigo = prefs.getString("namefrigo", xnamefrigo)!!
        xcamaraweb = prefs.getString("camaraweb", xcamaraweb)!!
        rsocial = prefs.getString("rsocial", rsocial)!!
        xdispositivo = prefs.getString("xdisp", xdispositivo)!!
        xtipo = prefs.getString("tipo", xtipo)!!
        // Must be set before the mkdirs below and before any method that builds a path under
        // data/files.
        dirhome = filesDir.path
        File("$dirhome/data/files").mkdirs()

        // The request is made only when the permission is missing, and no result handler uses
        // request code 1.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)

        findViewById<ImageButton>(R.id.btnback).setVisibility(View.GONE)
        findViewById<ImageButton>(R.id.btnsave).setVisibility(View.GONE)
        findViewById<ImageButton>(R.id.btnmenu).setVisibility(View.VISIBLE)
        findViewById<ImageButton>(R.id.btnmenuhome).setVisibility(View.VISIBLE)
        findViewById<ImageButton>(R.id.btnmenuhome).setOnClickListener { iniciarAplicacion() }
        findViewById<ImageButton>(R.id.btnmenu).setOnClickListener { view ->
            val menu = PopupMenu(this, view)
            // The ids 1 to 3 are matched in the when below; any id other than 1 or 2 starts the
            // import.
            menu.menu.add(0, 1, 0, "Configuración")
            menu.menu.add(0, 2, 0, "Cámara")
            menu.menu.add(0, 3, 0, "Importar cámara")
            menu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> startActivity(Intent(this, ConfigActivity::class.java))
                    2 -> startActivity(Intent(this, CamaraActivity::class.java))
                    else -> importarCamara()
                }
                true
            }
            menu.show()
        }
        // The first load comes last, after the globals and the listeners are in place.
        iniciarAplicacion()
    }

    override fun onResume() {
        super.onResume()
        // ConfigActivity sets xreset when the company or the type changes, or on reset.
        if (xreset) {
            xreset = false
            iniciarAplicacion()
        }
    }

    fun iniciarAplicacion() {
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient =
            if (xcamaraweb.toBoolean()) IniciarAplicacionChromeClient() else WebChromeClient()
        // Registered again on every load under the same name, so the page always finds imprimirPdf
        // as Android.
        webView.addJavascriptInterface(this, "Android")
        val base = if (IPdirex.contains("://")) IPdirex else "http://$IPdirex"
        webView.loadUrl(
            Uri.parse(base.trim()).buildUpon()
                .appendQueryParameter("xdisp", xdispositivo)
                .appendQueryParameter("frigo", xfrigo)
                .appendQueryParameter("tipo", xtipo)
                .appendQueryParameter("rsocial", rsocial)
                .build().toString()
        )
    }

    private fun importarCamara() {
        // Network is not allowed on the UI thread.
        Thread {
            // Runs the ImportadorCamara import off the UI thread. The tests expect false when the
            // server has no camara.txt or does not answer.
            val ok = onImportarCamara()
            // Toasts and the file count run back on the UI thread, and only after the import has
            // finished.
            runOnUiThread {
                if (ok) verificarCamara()
                else Toast.makeText(this, "No se pudo importar la cámara", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun verificarCamara() {
        // VerificarCamaraCounter adds to this shared holder for each line. Two lines in camara.txt
        // give "2 códigos".
        val cant = Ref.IntRef()
        File("$dirhome/data/files/camara.txt").forEachLine(action = VerificarCamaraCounter(cant))
        Toast.makeText(this, "Cámara importada: ${cant.element} códigos", Toast.LENGTH_SHORT).show()
    }

    fun crearArchivo(name: String, texto: String): Boolean {
        return try {
            // Overwrites any file with the same name. Any exception, such as a missing folder,
            // gives false instead of failing.
            File("$dirhome/data/files/$name").writeText(texto)
            true
        } catch (e: Exception) {
            false
        }
    }

    // Called by the web app to print: the file is written, sent by FTP and then deleted.
    @JavascriptInterface
    fun imprimirPdf(name: String, texto: String) {
        // A named timer thread. The tests find it by this name and expect it to end whether or not
        // the send worked.
        val timer = Timer("imprimirPdf")
        // These holders let the two tasks share mutable values: the send task sets enviado and the
        // watchdog reads it.
        val xName = Ref.ObjectRef<String?>()
        xName.element = name
        val xTexto = Ref.ObjectRef<String?>()
        xTexto.element = texto
        val enviado = Ref.BooleanRef()
        // A delay of zero starts the send at once on the timer thread, away from the UI thread and
        // the JavaScript bridge thread.
        timer.schedule(ImprimirPdfSendTask(xName, this, xTexto, enviado), 0)
        // Checks every second, starting one second in. The task is given the timer itself, and the
        // tests expect its thread to stop after either result.
        timer.schedule(ImprimirPdfWatchdogTask(enviado, timer), 1000, 1000)
    }
}
