/*
 * Lets the user view, edit and save the scanner settings, which live in top-level values and in
 * the "scanner_preferences" file. onCreate fills the fields from those values. The save button
 * copies them back, writes each one to preferences and sets grabado. The search button posts the
 * typed key to a remote endpoint. A non-empty frigo in the reply is written to preferences at
 * once, but it reaches xfrigo and xnamefrigo only on the next save. onBackPressed compares the
 * fields with the stored values and asks before leaving unsaved edits.
 */
package com.gallanex.scanner

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import org.json.JSONObject

@Suppress("DEPRECATION")
class ConfigActivity : Activity() {

    /**
     * Becomes 1 after a save or after the user confirms leaving, and nothing here sets it back to
     * 0. While it is nonzero, onBackPressed leaves without asking, even after later edits.
     */
    private var grabado = 0
    /**
     * With namefrigo, this holds the result of a successful lookup and stays empty until one
     * succeeds. Save copies both only when frigo is non-empty.
     */
    private var frigo = ""
    private var namefrigo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.config)

        findViewById<ImageButton>(R.id.btnmenu).setVisibility(View.GONE)
        findViewById<ImageButton>(R.id.btnmenuhome).setVisibility(View.GONE)
        findViewById<ImageButton>(R.id.btnback).setVisibility(View.VISIBLE)
        findViewById<ImageButton>(R.id.btnsave).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.txttitle).setText("Configuración".uppercase())
        findViewById<EditText>(R.id.txtid).setText(xdispositivo)
        findViewById<EditText>(R.id.txtrsocial).setText(rsocial)
        findViewById<EditText>(R.id.txtfrigo).setText(xnamefrigo)
        findViewById<EditText>(R.id.txtip).setText(IPdirex)
        // The setting is stored as text, and toBoolean is true only for "true" in any case, so any
        // other value, including empty, leaves the box unchecked.
        findViewById<CheckBox>(R.id.cbcamweb).setChecked(xcamaraweb.toBoolean())
        // A checked toggle means "cajas". Any other xtipo shows unchecked and is saved back as
        // "medias".
        findViewById<ToggleButton>(R.id.toggleButton).setChecked(xtipo == "cajas")

        findViewById<ImageButton>(R.id.btnback).setOnClickListener { onBackPressed() }
        findViewById<ImageButton>(R.id.btnsave).setOnClickListener {
            val tipo = if (findViewById<ToggleButton>(R.id.toggleButton).isChecked) "cajas" else "medias"
            // This compares against the old rsocial and xtipo, so it must run before those are
            // overwritten below. It only ever sets xreset to true.
            if (findViewById<EditText>(R.id.txtrsocial).getText().toString() != rsocial || tipo != xtipo)
                xreset = true

            rsocial = findViewById<EditText>(R.id.txtrsocial).getText().toString()
            xdispositivo = findViewById<EditText>(R.id.txtid).getText().toString()
            // An empty frigo means no lookup succeeded in this screen, so the current xfrigo and
            // xnamefrigo are kept.
            if (frigo != "") {
                xfrigo = frigo
                xnamefrigo = namefrigo
            }
            IPdirex = findViewById<EditText>(R.id.txtip).getText().toString()
            xcamaraweb = findViewById<CheckBox>(R.id.cbcamweb).isChecked().toString()

            // Each call opens its own editor, and xfrigo and xnamefrigo are rewritten even when
            // unchanged.
            saveSharedPreferences("dire", IPdirex)
            saveSharedPreferences("frigo", xfrigo)
            saveSharedPreferences("namefrigo", xnamefrigo)
            saveSharedPreferences("camaraweb", xcamaraweb)
            saveSharedPreferences("rsocial", rsocial)
            saveSharedPreferences("xdisp", xdispositivo)
            saveSharedPreferences("tipo", tipo)
            xtipo = tipo
            grabado = 1
            Toast.makeText(this@ConfigActivity, "Guardado con éxito", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.btnbuscar).setOnClickListener { traigoDatos() }
        // This sets xreset and then goes back, but the unsaved-changes dialog can still appear if
        // the fields differ.
        findViewById<Button>(R.id.btnreset).setOnClickListener { xreset = true; onBackPressed() }
    }

    /**
     * apply queues the write asynchronously, so the in-memory globals are what the rest of this
     * screen reads right after saving.
     */
    private fun saveSharedPreferences(key: String?, value: String?) {
        val save = getSharedPreferences("scanner_preferences", MODE_PRIVATE)
        val editor = save.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * The button stays disabled while the request is pending. Both the success and the error
     * callback enable it again.
     */
    private fun traigoDatos() {
        findViewById<Button>(R.id.btnbuscar).setText("AGUARDE UN MOMENTO")
        findViewById<Button>(R.id.btnbuscar).setEnabled(false)
        val url = "http://scanner-api.example/restapi/v1/scanner"
        val datos = JSONObject()
        datos.put("clave", findViewById<EditText>(R.id.txtclave).getText())
        // A new queue is made on each call and stopped inside whichever callback runs.
        val queue = Volley.newRequestQueue(this)
        val jsonRequest = JsonObjectRequest(Request.Method.POST, url, datos,
            { response ->
                queue.stop()
                println("Response is: $response")
                // Gson fills the Datos fields by JSON key name, and keys that are missing stay
                // null.
                val datos = Gson().fromJson(response.toString(), Datos::class.java)
                // Only an empty string for frigo counts as a wrong key.
                if (datos.getFrigo() == "") {
                    Toast.makeText(this@ConfigActivity, "Contraseña incorrecta", Toast.LENGTH_SHORT).show()
                    findViewById<Button>(R.id.btnbuscar).setText("ENVIAR")
                    findViewById<Button>(R.id.btnbuscar).setEnabled(true)
                } else {
                    // This is persisted now, but the global xfrigo changes only when the user
                    // presses save.
                    saveSharedPreferences("frigo", datos.getFrigo().toString())
                    saveSharedPreferences("namefrigo", datos.getNamefrigo().toString())
                    frigo = datos.getFrigo().toString()
                    namefrigo = datos.getNamefrigo().toString()
                    findViewById<EditText>(R.id.txtfrigo).setText(namefrigo)
                    Snackbar.make(
                        window.decorView.findViewById(android.R.id.content),
                        "Configuración importada con éxito",
                        Snackbar.LENGTH_SHORT
                    ).setAction("Action", null).show()
                    findViewById<EditText>(R.id.txtclave).setText("")
                    findViewById<Button>(R.id.btnbuscar).setText("BUSCAR")
                    findViewById<Button>(R.id.btnbuscar).setEnabled(true)
                }
            },
            {
                queue.stop()
                Toast.makeText(this@ConfigActivity, "Sin conexión", Toast.LENGTH_SHORT).show()
                findViewById<Button>(R.id.btnbuscar).setText("BUSCAR")
                findViewById<Button>(R.id.btnbuscar).setEnabled(true)
            }
        )
        queue.getCache().clear()
        queue.add(jsonRequest)
    }

    override fun onBackPressed() {
        // Leaves directly if the four text fields match the stored values or grabado is nonzero.
        // The checkbox and the toggle are not compared, so changing only those never asks.
        if ((findViewById<EditText>(R.id.txtid).getText().toString() == xdispositivo &&
                    findViewById<EditText>(R.id.txtrsocial).getText().toString() == rsocial &&
                    findViewById<EditText>(R.id.txtfrigo).getText().toString() == xnamefrigo &&
                    findViewById<EditText>(R.id.txtip).getText().toString() == IPdirex) || grabado != 0
        )
            super.onBackPressed()
        else {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("No se grabaron los cambios, ¿Desea salir igual?")
            alertDialog.setPositiveButton(
                "Sí"
            ) { dialog, which ->
                grabado = 1
                onBackPressed()
            }
            alertDialog.setNegativeButton(
                "Cancelar"
            ) { dialog, which -> dialog.cancel() }
            alertDialog.show()
        }
    }
}
