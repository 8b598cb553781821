package com.gallanex.scanner

import android.net.Uri
import android.os.Build
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

class IniciarAplicacionChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Solo conceder el permiso si el SDK es 23 o mayor y la página viene de la dirección configurada
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (esOrigenConfigurado(request.origin)) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }

    private fun esOrigenConfigurado(origin: Uri?): Boolean {
        val host = origin?.host ?: return false
        val base = if (IPdirex.contains("://")) IPdirex else "http://$IPdirex"
        val configurado = Uri.parse(base.trim()).host ?: return false
        // Only the host is compared; scheme and port may differ.
        return host.equals(configurado, ignoreCase = true)
    }
}
