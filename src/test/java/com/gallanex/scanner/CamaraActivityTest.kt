package com.gallanex.scanner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.CompoundBarcodeView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CamaraActivityTest {

    private lateinit var pantalla: ActivityController<CamaraActivity>
    private val camara get() = pantalla.get()
    private val lista get() = camara.findViewById<ListView>(R.id.listcamara)

    @Before
    fun abrirDesdeElMenu() {
        // A device has the codec for the beep.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The FTP save in guardaLaListaEnElServidor goes to this address.
        val main = iniciar("dire" to "127.0.0.1").get()
        // Written after the main screen starts, because dirhome is set only in its onCreate. This
        // line makes 779001 known with amount 5, weight 9.5 and description "Media res".
        File("$dirhome/data/files/camara.txt").writeText("779001;5;10.0;9.5;Media res\n")
        pantalla = menu(main, 2, CamaraActivity::class.java)!!
    }

    private fun escribir(codigo: String) {
        val txtcb = camara.findViewById<EditText>(R.id.txtcb)
        txtcb.setText(codigo)
        // Only a key-down Enter is sent; that is enough for the screen to add the code and clear
        // the field.
        txtcb.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    // Answers the open scanner with a code (null: cancelled); true when the scanner opens again.
    private fun escanear(codigo: String?): Boolean {
        // Taking the pending request removes it, so the peek below sees only a scanner started in
        // answer to this result.
        val pedido = shadowOf(camara).nextStartedActivityForResult.intent
        assertTrue(esEscaner(pedido))
        val resultado = if (codigo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // When cancelled, the RESULT extra is null.
        shadowOf(camara).receiveResult(pedido, resultado, Intent().putExtra(Intents.Scan.RESULT, codigo))
        return esEscaner(shadowOf(camara).peekNextStartedActivityForResult()?.intent)
    }

    private fun esEscaner(intent: Intent?) = intent?.component?.className == CaptureActivity::class.java.name

    private fun codigos() = (0 until lista.adapter.count).map { (lista.adapter.getItem(it) as Registro).cb }

    /**
     * By default it searches the whole window; passing a row view reads that row instead.
     */
    private fun texto(id: Int, vista: View = camara.window.decorView) = vista.findViewById<TextView>(id).text.toString()

    @Test
    fun agregaLoEscritoConEnter() {
        val beeps = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> beeps += player }
        escribir("779001")
        escribir("555")
        // Five seconds of idle time let both beeps reach END, with one player per added code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), beeps.map { shadowOf(it).state })
        // Newest first: 555 was typed last. The count is 2, the last-read field shows 555 and the
        // input is cleared.
        assertEquals(listOf("555", "779001"), codigos())
        assertEquals(listOf("2", "555", ""), listOf(texto(R.id.txtcant), texto(R.id.txtleido), texto(R.id.txtcb)))
        val conocido = lista.adapter.getView(1, null, lista)
        // Row 1 is the known code: its description is followed by the amount from camara.txt in
        // brackets, and the weight is shown in kg. An unknown code gets an empty description.
        assertEquals(listOf("Media res (5)", "9.5 kg"), listOf(texto(R.id.txtdesc, conocido), texto(R.id.txtkil, conocido)))
        assertEquals("", texto(R.id.txtdesc, lista.adapter.getView(0, null, lista)))
    }

    @Test
    fun rechazaRepetidosYVacios() {
        escribir("555")
        escribir("555")
        // An empty entry adds nothing and does not replace the toast about the repeat.
        escribir("")
        assertEquals(listOf("555"), codigos())
        assertEquals("555 ya se encuentra en la lista", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun borraElSiguienteLeidoOLaFilaTocada() {
        listOf("555", "666", "777").forEach { escribir(it) }
        // After this button, the next scanned code is removed instead of added, and the scanner is
        // not opened again.
        camara.findViewById<View>(R.id.btndelete).performClick()
        assertFalse(escanear("666"))
        assertEquals("666 eliminado", ShadowToast.getTextOfLatestToast())
        escribir("666")
        // 666, typed again, goes back to the top.
        assertEquals(listOf("666", "777", "555"), codigos())
        // Tapping row 1, which holds 777, asks for confirmation; only the positive button removes
        // it.
        lista.performItemClick(null, 1, 0)
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("¿Desea eliminar el código 777 ?", shadowOf(dialogo).title)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("666", "555"), codigos())
    }

    @Test
    fun elEscanerSeReabreTrasCadaCodigoAgregado() {
        camara.findViewById<View>(R.id.btnscan).performClick()
        // Each code that gets added opens the scanner again.
        assertTrue(escanear("111"))
        assertTrue(escanear("222"))
        // A repeated code, like a cancel, leaves the scanner closed.
        assertFalse(escanear("111"))
        camara.findViewById<View>(R.id.btnscan).performClick()
        assertFalse(escanear(null))
        assertEquals(listOf("222", "111"), codigos())
    }

    @Test
    fun elVisorIntegradoAgregaLoEscaneado() {
        val visor = camara.findViewById<CompoundBarcodeView>(R.id.barcode_scanner).barcodeView
        // The viewer's callback is private, so it is taken by reflection to act as if the embedded
        // viewer had decoded 333.
        val campo = BarcodeView::class.java.getDeclaredField("callback")
        campo.isAccessible = true
        (campo.get(visor) as BarcodeCallback).barcodeResult(BarcodeResult(Result("333", null, null, BarcodeFormat.EAN_13), null))
        assertEquals(listOf("333"), codigos())
        assertEquals("Código escaneado: 333", texto(R.id.tvInfo))
    }

    @Test
    fun guardaLaListaEnElServidor() {
        // The checks run in order: the camera number comes first, then at least one code.
        camara.findViewById<View>(R.id.btnsave).performClick()
        assertEquals("Debe ingresar un número de cámara para continuar", ShadowToast.getTextOfLatestToast())
        camara.findViewById<EditText>(R.id.txtcamara).setText("4")
        camara.findViewById<View>(R.id.btnsave).performClick()
        assertEquals("Debe leer un código para continuar", ShadowToast.getTextOfLatestToast())
        escribir("779001")
        escribir("555")
        // The save shows "Grabando" and replaces it with its result, so waiting for any other
        // toast waits for the save to end.
        val enviado = { ShadowToast.getTextOfLatestToast() != "Grabando, aguarde un momento" }
        camara.findViewById<View>(R.id.btnsave).performClick()
        esperar(enviado)
        assertEquals("Sin conexión", ShadowToast.getTextOfLatestToast())
        // A failed save keeps the list.
        assertEquals(2, codigos().size)
        val home = Files.createTempDirectory("ftp").toFile()
        // Saving goes to this port and user on the configured address.
        val ftp = servidorFtp(49172, "sa", "PASSWORD_PLACEHOLDER", home)
        try {
            camara.findViewById<View>(R.id.btnsave).performClick()
            esperar(enviado)
        } finally {
            ftp.stop()
        }
        assertEquals("Guardado con éxito", ShadowToast.getTextOfLatestToast())
        // The file name is camara plus the camera number. Each line is
        // code;amount;total;weight;description in list order, and an unknown code gets zeros and
        // an empty description.
        assertEquals("555;0;0.0;0.0;\n779001;5;10.0;9.5;Media res\n", File(home, "camara4.txt").readText())
        // A successful save clears the camera number, the count and the list.
        assertEquals(listOf("", ""), listOf(texto(R.id.txtcamara), texto(R.id.txtcant)))
        assertEquals(0, codigos().size)
    }

    @Test
    fun volverDejaLaListaEnMemoria() {
        escribir("555")
        camara.findViewById<View>(R.id.btnback).performClick()
        // Back moves the task to the back instead of finishing, so the list survives the lifecycle
        // round trip below.
        assertTrue(shadowOf(camara).isTaskMovedToBack)
        pantalla.pause().stop().restart().start().resume()
        assertEquals(listOf("555"), codigos())
    }
}
