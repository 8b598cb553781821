/*
 * Collects barcodes into a list for a numbered camera and uploads that list over FTP as a
 * semicolon-separated text file. Codes arrive three ways: the embedded continuous decoder, an
 * external scanner screen opened by abrirCamara whose result returns in onActivityResult, and
 * Enter in the txtcb field. All three go through verificarCb. onCargarCamara fills xCamara from
 * camara.txt once in onCreate, and verificarEnCamara copies a matching record from it into xLista,
 * the list shown on screen. The xBorrar flag turns the next code read from an addition into a
 * removal, and enviarCambio clears xLista only when the upload succeeds.
 */
package com.gallanex.scanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import java.io.File
import org.apache.commons.net.ftp.FTPClient

class CamaraActivity : Activity() {

    /**
     * Set by the delete button; verificarCb resets it after a removal or a duplicate, so it
     * affects only the next code read.
     */
    private var xBorrar: Boolean = false
    /**
     * Codes read in this session, newest first; the ListView adapter is rebuilt from it after each
     * change, so list positions match its indices.
     */
    private val xLista: MutableList<Registro> = mutableListOf()
    /**
     * Reference records from camara.txt, filled once by onCargarCamara and afterwards only
     * searched.
     */
    private val xCamara: MutableList<Registro> = mutableListOf()

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_NoActionBar)
        setContentView(R.layout.activity_camara)

        barcodeView = findViewById(R.id.barcode_scanner)
        tvInfo = findViewById(R.id.tvInfo)

        // Loaded before any scan listener is set, so the very first code read can already be
        // matched.
        onCargarCamara()

        val btnscan = findViewById<Button>(R.id.btnscan)
        btnscan.setOnClickListener {
            // Reset so that scans started here add codes even if a delete was pending.
            xBorrar = false
            abrirCamara()
        }

        // The embedded decoder reads only these four formats, while the scanner opened by
        // abrirCamara accepts all code types.
        val formatLista = listOf(
            BarcodeFormat.EAN_13, BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_39
        )
        barcodeView.barcodeView.decoderFactory =
            DefaultDecoderFactory(formatLista)
        barcodeView.setStatusText("Coloque el código de la etiqueta en el recuadro")
        // Continuous decoding can report a code again while it stays in view; verificarCb's
        // duplicate check then shows a message instead of adding it twice.
        barcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                verificarCb(result.text)
                tvInfo.text = "Código escaneado: " + result.text
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {

            }
        })
        val btnBack: ImageButton = findViewById(R.id.btnback)
        btnBack.setOnClickListener {
            // Sends the task to the background instead of finishing, so the activity and its
            // unsaved xLista stay in memory.
            moveTaskToBack(true)
        }
        val listcamara: ListView = findViewById(R.id.listcamara)
        listcamara.setOnItemClickListener { _, _, i, _ ->
            //Preguntar si se quiere borrar el código
            val builder = AlertDialog.Builder(this)
            builder.setTitle("¿Desea eliminar el código ${xLista[i].cb} ?")
            builder.setPositiveButton("Ok") { _, _ ->
                xLista.removeAt(i)
                val myAdapter = CustomAdapter(this, R.layout.registro, xLista)
                findViewById<ListView>(R.id.listcamara).adapter = myAdapter
                findViewById<TextView>(R.id.txtcant).text = xLista.size.toString()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
            builder.show()
        }
        val btndelete: Button = findViewById(R.id.btndelete)
        btndelete.setOnClickListener {
            xBorrar = true
            abrirCamara()
        }
        val btnsave: ImageButton = findViewById(R.id.btnsave)
        btnsave.setOnClickListener {
            // The camera number is checked first, so with both missing only its message appears.
            if (findViewById<EditText>(R.id.txtcamara).text.toString() == "") {
                Toast.makeText(
                    this,
                    "Debe ingresar un número de cámara para continuar", Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            if (xLista.isEmpty()) {
                Toast.makeText(this, "Debe leer un código para continuar", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            enviarCambio()
        }
        val txtcb = findViewById<EditText>(R.id.txtcb)
        // Only the key code is checked, so Enter fires this on key down and again on key up; the
        // first event clears the field, so the second reaches verificarCb with an empty string and
        // is ignored.
        txtcb.setOnKeyListener(View.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                val cadena: String = txtcb.text.toString()
                txtcb.setText("")
                verificarCb(cadena, true)
                return@OnKeyListener true
            }
            false
        })
    }

    override fun onResume() {
        super.onResume()
        // Pairs with pause in onPause so the preview runs only while the activity is in the
        // foreground.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    private fun enviarCambio() {
        Toast.makeText(this, "Grabando, aguarde un momento", Toast.LENGTH_SHORT).show()
        // The read list goes back, in camara.txt's format, to the server the camera file comes from.
        val nombre = "camara" + findViewById<EditText>(R.id.txtcamara).text + ".txt"
        val texto = xLista.joinToString("") { "${it.cb};${it.cod};${it.unid};${it.kilos};${it.description}\n" }
        // Android forbids network calls on the main thread, so the upload runs here and view
        // updates are posted back with runOnUiThread.
        Thread {
            val ftp = FTPClient()
            // ok is storeFile's result, or false if connecting, logging in or storing throws;
            // logout runs only after a store that returned.
            val ok = try {
                ftp.connectTimeout = 5000
                ftp.connect(IPdirex, 49172)
                ftp.login("sa", "PASSWORD_PLACEHOLDER")
                ftp.enterLocalPassiveMode()
                ftp.storeFile(nombre, texto.byteInputStream()).also { ftp.logout() }
            } catch (e: Exception) {
                false
            } finally {
                ftp.disconnect()
            }
            runOnUiThread {
                if (ok) {
                    // Only a successful upload clears the list, so after a failure the codes stay
                    // for another try.
                    xLista.clear()
                    findViewById<ListView>(R.id.listcamara).adapter = CustomAdapter(this, R.layout.registro, xLista)
                    findViewById<TextView>(R.id.txtcant).text = ""
                    findViewById<EditText>(R.id.txtcamara).setText("")
                    Toast.makeText(this, "Guardado con éxito", Toast.LENGTH_SHORT).show()
                } else
                    Toast.makeText(this, "Sin conexión", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun abrirCamara() {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        integrator.setBeepEnabled(false)
        integrator.setPrompt("\nColoque el código de la etiqueta en el recuadro")
        integrator.setCameraId(0)
        integrator.setBarcodeImageEnabled(true)
        integrator.setOrientationLocked(true)
        // The scanned text comes back through onActivityResult.
        integrator.initiateScan()
    }

    /**
     * Returns true only when the code was added; onActivityResult reopens the scanner on true, so
     * an empty read, a duplicate or a delete ends the scanning loop.
     */
    private fun verificarCb(valor: String, manual: Boolean = false): Boolean {
        //Verificar si no tiene el contenido
        if (valor == "") {
            return false
        }
        //Verificar si está en la lista de borrado
        if (xBorrar) {
            //Quitar de la lista si está
            xLista.removeAll { it.cb == valor }
            val myAdapter = CustomAdapter(
                this,
                R.layout.registro, xLista
            )
            findViewById<ListView>(R.id.listcamara).adapter = myAdapter
            findViewById<TextView>(R.id.txtcant).text = xLista.size.toString()
            Toast.makeText(this, "$valor eliminado", Toast.LENGTH_SHORT).show()
            xBorrar = false
            return false
        }
        //Verificar si está en la lista
        xLista.find { it.cb == valor }?.let {
            Toast.makeText(this, "$valor ya se encuentra en la lista", Toast.LENGTH_SHORT).show()
            findViewById<EditText>(R.id.txtcb).setText("")
            xBorrar = false
            return false
        }
        /*Agregar el cb a la lista de detalle*/
        verificarEnCamara(valor)
        val myAdapter = CustomAdapter(
            this,
            R.layout.registro, xLista
        )
        findViewById<ListView>(R.id.listcamara).adapter = myAdapter
        findViewById<TextView>(R.id.txtcant).text = xLista.size.toString()
        findViewById<TextView>(R.id.txtleido).text = valor
        Toast.makeText(this, "$valor agregado", Toast.LENGTH_SHORT).show()
        findViewById<EditText>(R.id.txtcb).setText("")

        // Each beep's player is released once it has played.
        MediaPlayer.create(this, R.raw.beep).apply { setOnCompletionListener { it.release() } }.start()
        // Keeps the cursor in the manual field so the next code can be typed at once.
        if (manual) {
            findViewById<EditText>(R.id.txtcb).requestFocus()
        }
        return true
    }

    private fun verificarEnCamara(valor: String): Boolean {
        // A code found in the camara file keeps the cod, unid, kilos and description loaded with it.
        val articulo = xCamara.find { it.cb == valor }
        if (articulo != null) {
            xLista.add(0, articulo)
        } else {
            // Unknown codes get zero cod, unid and kilos and an empty description.
            val aux = Registro(valor, 0, 0.0, 0.0, "")
            xLista.add(0, aux)
        }
        return true
    }

    private fun onCargarCamara(): Boolean {
        //cargamos los cb de la camara para validar
        val xFidCamara = File("$dirhome/data/files/camara.txt")
        if (!xFidCamara.exists()) {
            return false
        }
        xFidCamara.forEachLine { linea ->
            val cadena = linea.split(";")

            val iCb = cadena[0]
            val iCod = cadena[1].toInt()
            val iUnid = cadena[2].toDouble()
            val iKilos = cadena[3].toDouble()
            val iDescription = cadena[4]
            val oReg = Registro(iCb, iCod, iUnid, iKilos, iDescription)
            xCamara.add(oReg)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // A null result means the request did not come from the scanner, and null contents means
        // the scan was cancelled; in both cases nothing is added and the scanner is not reopened.
        if (result != null) {
            if (result.contents != null) {
                if (verificarCb(result.contents)) {
                    abrirCamara()
                }
            }
        }
    }

}
