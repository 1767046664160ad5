/*
 * A tabbed plain-text editor window. Each tab is a Doc: a file on disk or a document picked through
 * the system picker (or neither, while untitled), its text and cursor while another tab is shown,
 * and its own EditHistory. One EditText shows the active tab; a TextWatcher records every change
 * the user makes into that tab's history, and Undo/Redo put the recorded text back with recording
 * switched off. Files are read and written on the IO dispatcher as UTF-8. open() starts the window
 * on a file in a new task; an open window adds a tab for each file sent to it.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.elvinor.braindesktop.databinding.ActivityNotepadBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotepadActivity : ScaledActivity() {

    /** One tab: where it is saved (file or uri, none while untitled) and its unshown state. */
    private class Doc(var file: File?, var uri: Uri?, var name: String) {
        val history = EditHistory()
        var text = ""
        var cursor = 0
        var dirty = false
        lateinit var chip: View
    }

    private lateinit var binding: ActivityNotepadBinding
    /** In strip order, like the chips in binding.tabs. */
    private val docs = mutableListOf<Doc>()
    private var active: Doc? = null
    /** Set while the code itself changes the editor, so the change is not recorded. */
    private var applying = false
    private var dark = false
    /** The tab a Save As picker was opened for. */
    private var savingAs: Doc? = null

    private val pickOpen = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) load(null, uri)
    }
    private val pickSaveAs = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val d = savingAs.also { savingAs = null }
        if (uri != null && d != null) { d.file = null; d.uri = uri; d.name = displayName(uri); save(d) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotepadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowChrome.bindTitleBar(this, binding.root, "Notepad")

        binding.editor.addTextChangedListener(object : TextWatcher {
            private var old = ""
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                old = s.substring(start, start + count)
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val d = active ?: return
                if (applying) return
                d.history.record(start, old, s.substring(start, start + count), SystemClock.uptimeMillis())
                changed(d)
            }
            override fun afterTextChanged(s: Editable) {}
        })
        binding.btnNew.setOnClickListener { newDoc() }
        binding.btnOpen.setOnClickListener { pickOpen.launch(arrayOf("text/*")) }
        binding.btnSave.setOnClickListener { active?.let { save(it) } }
        binding.btnSaveAs.setOnClickListener { active?.let { saveAs(it) } }
        binding.btnUndo.setOnClickListener { undo() }
        binding.btnRedo.setOnClickListener { redo() }
        binding.btnTheme.setOnClickListener { dark = !dark; applyTheme() }
        applyTheme()

        // Started without a file (the taskbar's notepad), the window opens on an empty tab.
        val f = fileOf(intent)
        if (f != null) load(f, null) else newDoc()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fileOf(intent)?.let { load(it, null) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        Taskbar.winE(this, event) || editKey(event) || super.dispatchKeyEvent(event)

    /** Ctrl+Z and Ctrl+Y go to this window's history, not the EditText's own. */
    private fun editKey(e: KeyEvent): Boolean {
        if (!e.isCtrlPressed) return false
        val action: () -> Unit = when (e.keyCode) {
            KeyEvent.KEYCODE_Z -> ::undo
            KeyEvent.KEYCODE_Y -> ::redo
            else -> return false
        }
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) action()
        return true
    }

    private fun fileOf(i: Intent?) = i?.getStringExtra(EXTRA_FILE)?.let(::File)

    // ---------- tabs ----------

    private fun newDoc() = addTab(Doc(null, null, "Untitled"))

    private fun addTab(d: Doc) {
        d.chip = layoutInflater.inflate(R.layout.item_terminal_tab, binding.tabs, false)
        d.chip.setOnClickListener { select(d) }
        d.chip.findViewById<View>(R.id.tabClose).setOnClickListener { closeTab(d) }
        binding.tabs.addView(d.chip)
        docs += d
        title(d)
        applyTheme()
        select(d)
    }

    private fun select(d: Doc) {
        // The shown tab's text and cursor are kept before the editor is handed to the other one.
        active?.let { it.text = binding.editor.text.toString(); it.cursor = binding.editor.selectionStart }
        active = d
        docs.forEach { it.chip.isSelected = it === d }
        applying = true
        binding.editor.setText(d.text)
        applying = false
        binding.editor.setSelection(d.cursor.coerceIn(0, d.text.length))
        binding.editor.requestFocus()
    }

    private fun closeTab(d: Doc) {
        val index = docs.indexOf(d)
        if (index < 0) return
        docs.removeAt(index)
        binding.tabs.removeView(d.chip)
        // Closing the last tab ends the window.
        if (docs.isEmpty()) { finishAndRemoveTask(); return }
        if (active === d) { active = null; select(docs[index.coerceAtMost(docs.size - 1)]) }
    }

    private fun changed(d: Doc) {
        if (!d.dirty) { d.dirty = true; title(d) }
    }

    /** "name", with a leading * while unsaved. */
    private fun title(d: Doc) {
        d.chip.findViewById<TextView>(R.id.tabTitle).text = if (d.dirty) "*${d.name}" else d.name
    }

    // ---------- files ----------

    /** Opens [f] or [uri] in a new tab; a file already open just gets its tab selected. */
    private fun load(f: File?, uri: Uri?) {
        docs.firstOrNull { f != null && it.file == f || uri != null && it.uri == uri }?.let { select(it); return }
        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                runCatching {
                    if (f != null) f.readText()
                    else contentResolver.openInputStream(uri!!)!!.use { it.reader().readText() }
                }.getOrNull()
            }
            if (text == null) {
                Toast.makeText(this@NotepadActivity, "Can't open ${f?.name ?: displayName(uri!!)}",
                    Toast.LENGTH_SHORT).show()
                if (docs.isEmpty()) newDoc()
                return@launch
            }
            addTab(Doc(f, uri, f?.name ?: displayName(uri!!)).also { it.text = text })
        }
    }

    /** Writes the tab where it came from; an untitled tab asks where first. */
    private fun save(d: Doc) {
        if (d.file == null && d.uri == null) { saveAs(d); return }
        if (d === active) d.text = binding.editor.text.toString()
        val text = d.text
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    d.file?.writeText(text)
                        ?: contentResolver.openOutputStream(d.uri!!, "wt")!!.use { it.write(text.toByteArray()) }
                }.isSuccess
            }
            if (ok) { d.dirty = false; title(d) }
            else Toast.makeText(this@NotepadActivity, "Can't save ${d.name}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveAs(d: Doc) {
        savingAs = d
        runCatching { pickSaveAs.launch(if (d.name.contains('.')) d.name else "${d.name}.txt") }
            .onFailure { Toast.makeText(this, "Can't save ${d.name}", Toast.LENGTH_SHORT).show() }
    }

    private fun displayName(uri: Uri): String =
        FileManagerActivity.displayName(this, uri) ?: uri.lastPathSegment ?: "Untitled"

    // ---------- undo / redo ----------

    /** Puts the edit's old text back in place of its new text. */
    private fun undo() {
        val e = active?.history?.undo() ?: return
        replace(e.start, e.new.length, e.old)
    }

    private fun redo() {
        val e = active?.history?.redo() ?: return
        replace(e.start, e.old.length, e.new)
    }

    private fun replace(start: Int, length: Int, text: String) {
        applying = true
        binding.editor.text.replace(start, start + length, text)
        applying = false
        binding.editor.setSelection(start + text.length)
        active?.let(::changed)
    }

    // ---------- theme ----------

    private fun applyTheme() {
        val bg = if (dark) 0xFF1E1E1E.toInt() else 0xFFFFFFFF.toInt()
        val fg = if (dark) 0xFFE6E6E6.toInt() else getColor(R.color.bd_text)
        listOf(binding.toolbar, binding.tabScroll, binding.editor).forEach { it.setBackgroundColor(bg) }
        binding.editor.setTextColor(fg)
        listOf(binding.btnNew, binding.btnOpen, binding.btnSave, binding.btnSaveAs, binding.btnUndo,
            binding.btnRedo, binding.btnTheme).forEach { it.setTextColor(fg) }
        // The selected tab is dark in both themes, so its title stays light.
        val title = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(0xFFE6E6E6.toInt(), fg))
        docs.forEach { it.chip.findViewById<TextView>(R.id.tabTitle).setTextColor(title) }
    }

    companion object {
        private const val EXTRA_FILE = "file"

        /** Opens [f] in the notepad; callers may be services, so the launch takes a new task. */
        fun open(c: Context, f: File) =
            FreeformLauncher.launchIntent(c,
                Intent(c, NotepadActivity::class.java).putExtra(EXTRA_FILE, f.absolutePath),
                WindowChrome.openBounds(c, WindowChrome.Kind.APP), false)
    }
}
