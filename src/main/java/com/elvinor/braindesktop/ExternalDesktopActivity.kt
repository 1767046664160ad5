/*
 * Runs the desktop on a connected display by reusing MainActivity with external set to true. It
 * stays in ExternalDisplay.windows from onCreate until onDestroy, and it finishes itself if it
 * starts on the device's own screen.
 */
package com.elvinor.braindesktop

import android.os.Bundle
import android.view.Display

// a area de trabalho na tela conectada: a MESMA MainActivity, marcada como
// externa e registrada em ExternalDisplay.windows enquanto existir.
class ExternalDesktopActivity : MainActivity() {
    override val external = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ExternalDisplay.windows.add(this)
    }

    // rede de seguranca: se esta janela abriu no display padrao (tela do
    // aparelho), fecha
    override fun onStart() {
        super.onStart()
        // finishing still reaches onDestroy, which removes this window from the list
        if (windowManager.defaultDisplay.displayId == Display.DEFAULT_DISPLAY) finish()
    }

    override fun onDestroy() {
        ExternalDisplay.windows.remove(this)
        super.onDestroy()
    }
}
