/*
 * The desktop-style popup menu: opens entries (items, separators, submenus) or a plain list at the
 * pointer, closes on an outside press, and gives Panel the palette of the current desktop style.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.view.MotionEvent
import android.view.View

object OsMenu {
    sealed class Entry
    class Item(val label: String, val checked: Boolean = false, val action: () -> Unit) : Entry()
    object Sep : Entry()
    class Sub(val label: String, val items: List<Item>) : Entry()

    /** Colours and corner radii (dp) of the menus in the current desktop style. */
    class Look(val fg: Int, val bg: Int, val border: Int, val hi: Int, val radius: Float, val itemRadius: Float)

    fun look(c: Context): Look = TODO("body")

    fun show(anchor: View, x: Int, y: Int, entries: List<Entry>) {}

    fun showList(anchor: View, items: List<String>, pick: (Int) -> Unit) {}

    fun closeOnPress(ev: MotionEvent): Boolean = false

    fun dismissAll(): Boolean = false
}
