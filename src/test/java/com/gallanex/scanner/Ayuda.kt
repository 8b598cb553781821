package com.gallanex.scanner

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import java.io.File
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu

// Runs the main looper until the condition holds, for twenty seconds at most.
fun esperar(condicion: () -> Boolean) {
    // The 20-second cap stops a condition that never holds from hanging the run. The caller's
    // assertions then fail.
    val fin = System.currentTimeMillis() + 20000
    while (!condicion() && System.currentTimeMillis() < fin) {
        Thread.sleep(20)
        // Runs work posted to the main looper, such as runOnUiThread from worker threads. Without
        // it, toasts never appear.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

// A real FTP server on 127.0.0.1 with one user, whose home is the given folder.
fun servidorFtp(puerto: Int, usuario: String, clave: String, home: File): FtpServer {
    val factory = FtpServerFactory()
    val listener = ListenerFactory()
    listener.port = puerto
    // Listens on loopback only.
    listener.serverAddress = "127.0.0.1"
    factory.addListener("default", listener.createListener())
    val user = BaseUser()
    user.name = usuario
    user.password = clave
    user.homeDirectory = home.path
    // WritePermission lets the app upload (printing, saving the camera). Downloads need none.
    user.authorities = listOf(WritePermission())
    factory.userManager.save(user)
    // Already started when returned. The caller must stop() it to free the port for the next test.
    return factory.createServer().also { it.start() }
}

// Saves settings as ConfigActivity does, then starts the app from its launcher intent.
fun iniciar(vararg ajustes: Pair<String, String>): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val editor = app.getSharedPreferences("scanner_preferences", 0).edit()
    ajustes.forEach { editor.putString(it.first, it.second) }
    // commit writes synchronously, so onCreate reads these values.
    editor.commit()
    // Granted first so onCreate does not request the camera permission.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

// Picks an entry of the main screen's menu; a screen it starts is started here too.
fun <T : Activity> menu(main: MainActivity, entrada: Int, pantalla: Class<T>? = null): ActivityController<T>? {
    main.findViewById<View>(R.id.btnmenu).performClick()
    // Runs the menu's item click listener as a tap would.
    ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(entrada, 0)
    return pantalla?.let {
        // nextStartedActivity consumes the intent, so each call sees the next screen.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(it.name, intent.component!!.className)
        Robolectric.buildActivity(it, intent).setup()
    }
}
