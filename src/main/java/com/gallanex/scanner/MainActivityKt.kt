@file:JvmName("MainActivityKt")

package com.gallanex.scanner

import java.util.Calendar
import java.util.Date

internal var config = false

internal var tb_enable = true

var xescanear = false

var xreset = false

internal var tiempoinicio: Date = Calendar.getInstance().time

internal var avanzado = 9

var IPdirex = ""

// Print server (ImprimirPdfSendTask), restored from "impresora" in scanner_preferences.
var IPimpresora = "203.0.113.10"

internal var dirpath = ""

internal var dircont = ""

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

var xcamaraweb = "false"
