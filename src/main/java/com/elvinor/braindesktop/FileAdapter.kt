/*
 * Shows a list of files in a RecyclerView, either as a grid of icons or as a detail list, and
 * picks the layout through the view type. The display settings rebind every item only when their
 * value actually changes. Selection is kept in selected and redrawn through a light payload
 * rebind. submit replaces the items and drops selections that are no longer listed, and clicks,
 * long presses and context clicks go to the constructor callbacks.
 */
package com.elvinor.braindesktop

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.DateFormat
import java.util.Date

/** Icon view (grid) and list view (details) over the same item set. */
class FileAdapter(
    private val onClick: (File) -> Unit,
    private val onLong: (File, View) -> Unit,
    private val onMenu: (File, View) -> Unit
) : RecyclerView.Adapter<FileAdapter.VH>() {

    var items: List<File> = emptyList(); private set
    var grid = false
        set(v) { if (field != v) { field = v; notifyDataSetChanged() } }
    var iconDp = 52
        set(v) { if (field != v) { field = v; notifyDataSetChanged() } }
    var cols = 3 // 1 = name + date, 2 = + type, 3 = all columns
        set(v) { if (field != v) { field = v; notifyDataSetChanged() } }
    /** applied to each freshly inflated item view */
    var restyle: ((View) -> Unit)? = null
    var checkMode = false
    /**
     * Insertion-ordered, so selected files iterate in the order they were added; changes made here
     * appear on screen only after selectionChanged or a full rebind.
     */
    val selected = linkedSetOf<File>()
    private val dateFmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.fileIcon)
        val name: TextView = view.findViewById(R.id.fileName)
        val date: TextView? = view.findViewById(R.id.fileDate)
        val type: TextView? = view.findViewById(R.id.fileType)
        val size: TextView? = view.findViewById(R.id.fileSize)
    }

    /**
     * Because grid sets the view type, flipping it makes RecyclerView inflate holders with the
     * other layout instead of reusing ones with the wrong layout.
     */
    override fun getItemViewType(position: Int) = if (grid) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == 1) R.layout.item_file_grid else R.layout.item_file_list
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // restyle runs only when a view is inflated, so setting it later affects only views
        // created afterwards.
        restyle?.invoke(v)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val f = items[position]
        holder.icon.setImageResource(FileKinds.icon(f))
        holder.icon.tag = null
        if (grid) {
            // resize to iconDp and load a content thumbnail for media
            val px = (iconDp * holder.icon.resources.displayMetrics.density).toInt()
            holder.icon.layoutParams = holder.icon.layoutParams.apply { width = px; height = px }
            if (FileKinds.hasThumbnail(f)) Thumbs.load(f, px, holder.icon)
        }
        holder.name.text = f.name
        holder.date?.text = dateFmt.format(Date(f.lastModified()))
        holder.type?.text = FileKinds.typeLabel(f)
        holder.size?.text = if (f.isDirectory) "" else FileKinds.formatSize(f.length())
        // column visibility follows the cols setting: 1 = +date, 2 = +type, 3 = +size
        holder.date?.visibility = if (cols >= 1) View.VISIBLE else View.GONE
        // With cols 2, date and type show and size is hidden; cols 0 would hide all three.
        holder.type?.visibility = if (cols >= 2) View.VISIBLE else View.GONE
        holder.size?.visibility = if (cols >= 3) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onClick(f) }
        holder.itemView.setOnLongClickListener { onLong(f, it); true }
        holder.itemView.setOnContextClickListener { onMenu(f, it); true }
        bindSelection(holder, f)
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // A SEL payload updates only the selected state and the badge, and skips the full bind
        // with its thumbnail load.
        if (SEL in payloads) bindSelection(holder, items[position]) else onBindViewHolder(holder, position)
    }

    private fun bindSelection(holder: VH, f: File) {
        holder.itemView.isSelected = f in selected
        // The badge drawable is created only when it is missing, so repeated selection rebinds
        // reuse it.
        if (!checkMode) holder.icon.foreground = null
        else if (holder.icon.foreground == null)
            holder.icon.foreground = holder.icon.context.getDrawable(R.drawable.ic_check_badge)
    }

    fun selectionChanged() = notifyItemRangeChanged(0, itemCount, SEL)

    override fun getItemCount() = items.size

    fun submit(list: List<File>) {
        items = list
        // Keeps only the selections that are still in the new list, so a file that has gone cannot
        // stay selected.
        selected.retainAll(list.toSet())
        notifyDataSetChanged()
    }

    private companion object { const val SEL = "sel" }
}
