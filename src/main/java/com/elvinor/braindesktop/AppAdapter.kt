/*
 * Binds a list of AppInfo entries into RecyclerView rows inflated from a layout the caller picks.
 * Each row becomes a tile that reports taps through onClick and, when a menu callback is given,
 * long presses or context clicks through onMenu. Entries with an empty package name are drawn as
 * inert spacers with no background and no input handling, so every bind must either restore or
 * strip the same set of listeners and flags. The list is replaced whole by submit or reordered by
 * swap, and apps exposes the current order.
 */
package com.elvinor.braindesktop

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppAdapter(
    private var items: List<AppInfo>,
    private val layoutRes: Int,
    private val onClick: (AppInfo) -> Unit,
    /** Whether a long press on a row also opens [onMenu]. */
    private val longPressMenu: Boolean = true,
    private val onMenu: ((AppInfo, View) -> Unit)? = null
) : RecyclerView.Adapter<AppAdapter.VH>() {

    /** Called with every bound row's view. */
    var bindHook: ((View) -> Unit)? = null

    /**
     * Looks up the views once per inflated row, so the layout must contain appIcon and appLabel;
     * tile captures the inflated background before any bind can set it to null.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.appIcon)
        val label: TextView = view.findViewById(R.id.appLabel)
        /** The item's tile background, kept aside so spacer rows can drop it. */
        val tile: Drawable? = view.background
    }

    /**
     * Swaps inside a mutable copy, so the list first passed in is never modified, and refreshes
     * only the two rows; both indices must be valid, e.g. swap(0, 2) on [A, B, C] gives [C, B, A].
     */
    fun swap(a: Int, b: Int) {
        val m = items.toMutableList()
        m[b] = m[a].also { m[a] = m[b] }
        items = m
        notifyItemChanged(a); notifyItemChanged(b)
    }

    val apps: List<AppInfo> get() = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val app = items[position]
        holder.icon.setImageDrawable(app.icon)
        holder.label.text = app.label
        // Every row, including blank spacers, goes through the bind hook.
        bindHook?.invoke(holder.itemView)
        // Recycled rows keep whatever press/hover look they had, so reset both
        // explicitly before reusing the row.
        holder.itemView.isPressed = false
        holder.itemView.isHovered = false
        if (app.packageName.isEmpty()) {
            // Blank spacer used to align short rows in a grid. Null every input
            // affordance: no click, long-click, context menu, hover, or focus.
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
            holder.itemView.setOnContextClickListener(null)
            holder.itemView.isClickable = false
            holder.itemView.isLongClickable = false
            holder.itemView.isContextClickable = false
            holder.itemView.isFocusable = false
            holder.itemView.clearFocus()
            // Drop the tile too, so its pressed/hovered/selected drawable
            // states cannot show on the spacer.
            holder.itemView.background = null
            return
        }
        // Puts back the saved tile in case this holder last showed a spacer, then jumps drawable
        // states so no leftover pressed or hover animation plays.
        holder.itemView.background = holder.tile
        holder.itemView.jumpDrawablesToCurrentState()
        holder.itemView.isFocusable = true
        // Listeners are set again on every bind because a recycled holder may still carry the
        // lambda for a different app.
        holder.itemView.setOnClickListener { onClick(app) }
        if (onMenu != null) {
            if (longPressMenu) holder.itemView.setOnLongClickListener { onMenu(app, it); true }
            holder.itemView.setOnContextClickListener { onMenu(app, it); true }
        }
    }

    override fun getItemCount() = items.size

    /**
     * Replaces the whole list and redraws every row, so there are no per-item change animations.
     */
    fun submit(newItems: List<AppInfo>) {
        items = newItems
        notifyDataSetChanged()
    }
}
