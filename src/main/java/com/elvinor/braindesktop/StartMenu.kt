/*
 * The start menu: its own window over other apps (toggle/hide), and the shared parts the in-home
 * one uses too: the app list (installed plus built-in), app and list menus, the power button, the
 * promo row, sizing and the open/close animations.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.elvinor.braindesktop.databinding.ViewStartMenuBinding

class StartMenu(private val ctx: Context, private val windowType: Int, private val taskbarHeight: () -> Int) {

    fun toggle() {}

    fun hide() {}

    companion object {
        /** Launchable installed apps plus the built-ins; blocking, call off the main thread. */
        fun apps(c: Context): List<AppInfo> = emptyList()

        fun builtins(c: Context): List<AppInfo> = emptyList()

        fun showMenu(c: Context, title: String, items: List<String>, anchor: View, pick: (Int) -> Unit) {}

        fun overlayMenu(ctx: Context, title: String, items: List<String>, anchor: View, pick: (Int) -> Unit) {}

        fun appMenu(c: Context, app: AppInfo, anchor: View, changed: () -> Unit) {}

        fun bindPower(c: Context, button: ImageButton, close: () -> Unit) {}

        fun bindPromo(c: Context, binding: ViewStartMenuBinding, show: Boolean, close: () -> Unit) {}

        fun fit(root: View, list: RecyclerView, w: Int, h: Int, compact: Boolean) {}

        fun animateIn(v: View, fresh: Boolean = true) {}

        fun animateOut(v: View, done: () -> Unit) {}
    }
}
