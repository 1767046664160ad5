/*
 * Runs a desktop-style file explorer: a places pane of quick folders and drives, a breadcrumb bar,
 * and a list or grid of the open folder with selection, a file clipboard, drag-and-drop, a Recycle
 * Bin and property dialogs. Navigation goes through navigate, goBack and goForward, which set
 * current and call load; load lists the folder on the IO dispatcher and render applies the search
 * filter before handing rows to the adapter. Selection lives in the adapter's selected set and is
 * driven by clicks, long presses, Ctrl/Shift state recorded from touch and key events, and a
 * rubber band drawn on empty space. The companion holds state shared across windows: the file
 * clipboard, a weak reference to the live window, and a queued target folder that show() sets and
 * pendingDir() consumes. Trashing moves files into a hidden folder and records each original path
 * in a properties index that Restore reads back.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.DragEvent
import android.view.GestureDetector
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvinor.braindesktop.databinding.ActivityFileManagerBinding
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Properties
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The companion tracks one window as live through a weak reference, set in onCreate and cleared in
 * onDestroy only while it still points at this instance.
 */
class FileManagerActivity : ScaledActivity() {

    private lateinit var binding: ActivityFileManagerBinding
    private lateinit var adapter: FileAdapter
    /**
     * Home, the first drive, and the folder opened when nothing is queued; taken from the external
     * storage directory in onCreate.
     */
    private lateinit var internalRoot: File

    /**
     * One places-pane entry; dir is also matched by path to label breadcrumbs and to highlight the
     * entry of the open folder.
     */
    private data class Place(val label: String, val icon: Int, val dir: File)
    /**
     * Drives other than "/", used to start breadcrumbs at a drive's label and to name the open
     * folder in the Pictures menu.
     */
    private var roots: List<Place> = emptyList()
    /**
     * Each place's folder paired with its row view, so highlightPlace can mark rows; cleared and
     * refilled together with the pane by rebuildPlaces.
     */
    private val placeViews = mutableListOf<Pair<File, View>>()

    // Navigation history
    private val back = ArrayDeque<File>()
    /**
     * Both stacks are used from their end: goBack pops the last of back and pushes current onto
     * forward, goForward mirrors it, and any recorded navigate clears forward.
     */
    private val forward = ArrayDeque<File>()

    /**
     * The folder being shown; load drops a background listing whose folder no longer equals this
     * when it returns.
     */
    internal var current: File? = null
    /**
     * Unfiltered, sorted contents of current from the last load that finished for it.
     */
    private var listing: List<File> = emptyList()
    /**
     * Trimmed search text; render keeps only names containing it, ignoring case, and load resets
     * it to empty.
     */
    private var filter = ""

    /** True for the light desktop styles (mac, ubuntu, communicator) — the
     *  file chrome is re-painted to match them. */
    private val light by lazy {
        Prefs.desktopStyle(this).let { it == "mac" || it == "ubuntu" || it == "communicator" }
    }
    /**
     * The selection lives in the adapter so rows can draw their state; every change made through
     * this set must be followed by selectionChanged() to repaint rows and update the status line.
     */
    private val sel: LinkedHashSet<File> get() = adapter.selected
    /**
     * Item a Shift-click range is measured from; set by Ctrl toggles, long presses, right-clicks
     * and drags.
     */
    private var selAnchor: File? = null
    /**
     * Meta state of the latest touch on the list, read once and reset to 0 by onItemClick.
     */
    private var lastMeta = 0
    // Ctrl/Shift held on the keyboard, merged into the meta state of touch
    // events on the list.
    private var heldMeta = 0

    /**
     * Consumes the companion's queued folder: it is cleared even when it is no longer a directory,
     * in which case null comes back. When a paste was queued with it, the clipboard is pasted
     * there before the caller navigates, and pendingPaste is reset first so the paste happens only
     * once.
     */
    private fun pendingDir(): File? {
        val d = pendingDir
        pendingDir = null
        return d?.takeIf { it.isDirectory }.also {
            if (it != null && pendingPaste) {
                pendingPaste = false
                paste(it)
            }
        }
    }

    /**
     * The receiver is unregistered inside runCatching so a failure there cannot stop teardown;
     * live is cleared only if it still names this window, since a newer window may already have
     * replaced it.
     */
    override fun onDestroy() {
        runCatching { unregisterReceiver(mediaReceiver) }
        if (live?.get() === this) live = null
        super.onDestroy()
        // Redrawn after live is cleared, so isOpen already reads false for this window.
        Taskbar.renderAll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFileManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowChrome.bindTitleBar(this, binding.root, "File Explorer")
        internalRoot = Environment.getExternalStorageDirectory()

        // The adapter reports plain clicks, long presses and context clicks back to the three
        // handlers below.
        adapter = FileAdapter(::onItemClick, ::onItemLong, ::onItemMenu)
        if (light) {
            // Rows the adapter creates are repainted through the same restyle walk as the window,
            // only for the light styles.
            adapter.restyle = ::restyle
        }
        binding.fileList.adapter = adapter
        // Layout manager, icon size and view button icon come from the saved view mode before any
        // listing arrives.
        applyViewMode(Prefs.fmView(this))
        // The name column takes whatever is left, so only as many secondary
        // columns (150/110/80 dp) as actually fit beside it get to stay.
        val secDp = intArrayOf(150, 110, 80)
        // The fixed part is 228 dp. On a 600 dp pane 372 dp remain: 150 fits (222 left), 110 fits
        // (112 left), 80 fits (32 left), so all three columns show; on a 400 dp pane 172 remain,
        // only 150 fits and the result is 1.
        val fixedDp = 32 + 36 + 160
        fun fileCols(width: Int): Int {
            // Pixels are converted to dp so the thresholds hold on any screen density.
            val paneDp = width / resources.displayMetrics.density
            var avail = paneDp - fixedDp
            var n = 0
            while (n < secDp.size && avail >= secDp[n]) { avail -= secDp[n]; n++ }
            return n
        }
        // The listener receives new left/right and old left/right among its arguments; only those
        // four are used.
        binding.fileList.addOnLayoutChangeListener { v, l, _, r, _, ol, _, ro, _ ->
            // Only a width change can reshuffle columns.
            if (r - l == ro - ol) return@addOnLayoutChangeListener
            val cols = fileCols(r - l)
            // Trailing columns hide first on a narrow pane.
            for (i in 1..3) {
                // Header children 1 to 3 are the secondary columns; child 0, the name column,
                // always stays visible.
                binding.listHeader.getChildAt(i).visibility =
                    if (i <= cols) View.VISIBLE else View.GONE
            }
            // Update the adapter once the header has taken its new layout.
            v.post {
                // The column count reaches the adapter after the header's relayout, and fitSpans
                // recomputes the grid's span count now that the list has a real width.
                adapter.cols = cols
                fitSpans()
            }
        }
        // Fills the pane once here; later mount changes go through rebuildPlaces.
        buildPlaces()
        // Re-list the drives when storage is mounted, ejected or removed.
        val mediaFilter = IntentFilter().apply {
            listOf(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED,
                Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_EJECT,
                Intent.ACTION_MEDIA_BAD_REMOVAL).forEach { addAction(it) }
            // Media broadcasts carry a file: data URI, and a filter without a data scheme would
            // match none of them.
            addDataScheme("file")
        }
        ContextCompat.registerReceiver(this, mediaReceiver, mediaFilter,
            ContextCompat.RECEIVER_EXPORTED)
        // Installs the mouse drag, rubber band, empty-space gestures and drop handling on the
        // list.
        setUpListInput()
        // Repaints the inflated layout for the light styles; restyle returns at once otherwise.
        restyle(binding.root)

        binding.btnBack.setOnClickListener { goBack() }
        binding.btnForward.setOnClickListener { goForward() }
        binding.btnUp.setOnClickListener { goUp() }
        binding.btnRefresh.setOnClickListener { current?.let { load(it) } }
        binding.btnView.setOnClickListener { showViewMenu(it) }
        binding.btnGrant.setOnClickListener { requestAccess() }
        binding.filterInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Filtering re-renders the last listing; the folder is not listed again.
                filter = s?.toString()?.trim().orEmpty(); render()
            }
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
        })

        // Registered before the first navigate, so show() calls from now on reach this window
        // directly.
        live = WeakReference(this)
        Taskbar.renderAll()
        // a target queued via show() wins over the home folder
        navigate(pendingDir() ?: internalRoot, record = false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Key-up events may never arrive once focus is gone, so held Ctrl/Shift is forgotten
        // rather than left stuck.
        if (!hasFocus) heldMeta = 0
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key event refreshes the held bits, keeping only Ctrl and Shift, so later touches
        // on the list can combine with the keyboard state.
        heldMeta = event.metaState and (KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
        // F5 reloads the current folder.
        if (event.keyCode == KeyEvent.KEYCODE_F5) {
            // Both the press and the release are consumed, but only the press reloads.
            if (event.action == KeyEvent.ACTION_DOWN) current?.let { load(it) }
            return true
        }
        // File shortcuts are tried first, then Taskbar.winE, then the default dispatch.
        return fileKey(event) || Taskbar.winE(this, event)
            || super.dispatchKeyEvent(event)
    }

    /** File shortcuts; only when no text field holds focus. */
    private fun fileKey(e: KeyEvent): Boolean {
        // While a text field has focus, Ctrl+A, Delete, Escape and the clipboard keys stay with
        // the text.
        if (currentFocus is EditText) return false
        // Each branch yields a deferred action, so a matching key is consumed on press and release
        // while the action itself runs once.
        val action: (() -> Unit)? = when {
            e.isCtrlPressed && e.keyCode == KeyEvent.KEYCODE_A ->
                { { sel.addAll(adapter.items); selectionChanged() } }
            e.isCtrlPressed && e.keyCode == KeyEvent.KEYCODE_C && sel.isNotEmpty() ->
                { { setClip(sel.toList(), cut = false) } }
            e.isCtrlPressed && e.keyCode == KeyEvent.KEYCODE_X && sel.isNotEmpty() ->
                { { setClip(sel.toList(), cut = true) } }
            e.isCtrlPressed && e.keyCode == KeyEvent.KEYCODE_V && hasClip ->
                { { current?.let { paste(it) } } }
            e.keyCode == KeyEvent.KEYCODE_FORWARD_DEL && sel.isNotEmpty() ->
                { {
                    val files = sel.toList()
                    // Delete inside the Recycle Bin, or Shift+Delete anywhere, asks to delete
                    // permanently; otherwise the files move to the bin.
                    if (current == trashDir() || e.isShiftPressed) confirmDelete(files)
                    else moveToTrash(files)
                } }
            e.keyCode == KeyEvent.KEYCODE_ESCAPE && (sel.isNotEmpty() || adapter.checkMode) ->
                { { clearSelection() } }
            else -> null
        }
        action ?: return false
        // Key repeat is ignored, so holding a key does not paste or trash over and over.
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) action()
        return true
    }

    // a new launch may arrive with a target queued via show()
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A window brought forward by a new launch opens the folder queued with it, recording it
        // in history.
        pendingDir()?.let { navigate(it) }
    }

    override fun onResume() {
        super.onResume()
        // pick up any target queued via show()
        pendingDir()?.let { navigate(it) }
        // Access is checked on every resume because it may have been granted in Settings
        // meanwhile; a granted window also reloads to pick up changes made while away.
        val granted = hasAccess()
        binding.permBanner.visibility = if (granted) View.GONE else View.VISIBLE
        if (granted) current?.let { load(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first drops a selection or check mode, then walks history, and only closes the
        // window when the back stack is empty.
        if (clearSelection()) return
        if (back.isNotEmpty()) goBack() else super.onBackPressed()
    }

    // ---------- permission ----------

    private fun hasAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            /**
             * From Android 11 full access needs the all-files manager grant; earlier versions use
             * the write-storage runtime permission, which delete, rename and paste need.
             */
            Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    private fun requestAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val all = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:$packageName")
            )
            // The per-app settings page is preferred; when nothing resolves it, the general
            // all-files access list opens instead.
            val intent = if (all.resolveActivity(packageManager) != null) all
                else Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            PermissionPrompt.ask(this, PermissionPrompt.FILES, intent)
        } else {
            // The answer comes back through onRequestPermissionsResult below.
            requestPermissions(
                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Re-runs the resume checks so the banner and listing follow the user's answer.
        onResume()
    }

    // ---------- places ----------

    private fun volumeDir(v: StorageVolume): File? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) v.directory
        else v.uuid?.let { File("/storage/$it") }?.takeIf { it.exists() }

    /**
     * Any mount, unmount, removal or eject rebuilds the whole places pane.
     */
    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = rebuildPlaces()
    }

    @Suppress("DEPRECATION")
    private fun publicDir(dir: String) =
        Environment.getExternalStoragePublicDirectory(dir)

    private fun rebuildPlaces() {
        // Views and the place-view list are emptied together so highlightPlace never touches
        // removed rows.
        binding.placesPane.removeAllViews()
        placeViews.clear()
        buildPlaces()
        highlightPlace()
    }

    /** Pictures is a movable folder: the currently open folder can be set
     *  as its new location. */
    private fun showPicturesMenu(anchor: View, dir: File) {
        // The Pictures folder itself, the Recycle Bin and anything that is not a directory cannot
        // become the new location.
        val cur = current?.takeIf { it.isDirectory && it != dir && it != trashDir() }
        // Known places are labelled by their place name, others by folder name.
        val label = cur?.let { c -> roots.find { it.dir.path == c.path }?.label ?: c.name }
        val menu = PopupMenu(this, anchor)
        if (cur != null) menu.menu.add(0, 1, 0, "Set location to $label")
        // Restore is offered only while a custom location is stored.
        if (Prefs.picturesDir(this) != null) menu.menu.add(0, 2, 1, "Restore default location")
        menu.menu.add(0, 3, 2, "Properties")
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                // cur is non-null here because item 1 is added only when it is; the pane is
                // rebuilt so the Pictures entry points at the new folder.
                1 -> { Prefs.setPicturesDir(this, cur!!.absolutePath); rebuildPlaces(); navigate(cur) }
                2 -> { Prefs.setPicturesDir(this, null); rebuildPlaces() }
                3 -> showProperties(dir)
            }
            true
        }
        menu.show()
    }

    private fun buildPlaces() {
        val inflater = LayoutInflater.from(this)
        addHeader(inflater, binding.placesPane, "QUICK ACCESS")
        // A stored Pictures location is used only while it is still a directory; otherwise the
        // public Pictures folder is used.
        val quick = listOf(
            Place("Home", R.drawable.ic_place_home, internalRoot),
            Place("Downloads", R.drawable.ic_place_download, publicDir(Environment.DIRECTORY_DOWNLOADS)),
            Place("Documents", R.drawable.ic_place_docs, publicDir(Environment.DIRECTORY_DOCUMENTS)),
            Place("Pictures", R.drawable.ic_place_pictures, Prefs.picturesDir(this)?.let(::File)?.takeIf { it.isDirectory } ?: publicDir(Environment.DIRECTORY_PICTURES)),
            Place("Camera", R.drawable.ic_place_pictures, publicDir(Environment.DIRECTORY_DCIM)),
            Place("Music", R.drawable.ic_place_music, publicDir(Environment.DIRECTORY_MUSIC)),
            Place("Videos", R.drawable.ic_place_video, publicDir(Environment.DIRECTORY_MOVIES)),
            Place("Recycle Bin", R.drawable.ic_trash, trashDir())
        )
        quick.forEach { addPlace(inflater, binding.placesPane, it) }

        addHeader(inflater, binding.placesPane, "THIS DEVICE")
        // Internal storage, every mounted removable volume, then the root.
        val drives = mutableListOf(
            Place("Internal storage", R.drawable.ic_place_drive, internalRoot))
        val sm = getSystemService(StorageManager::class.java)
        // Only removable volumes currently mounted are listed; one whose folder can't be resolved
        // is skipped.
        sm.storageVolumes.filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .forEach { v ->
                val dir = volumeDir(v) ?: return@forEach
                val name = v.getDescription(this)
                // Volumes whose description contains "SD", in any case, get the SD card icon.
                drives += Place(name,
                    if (name.contains("SD", ignoreCase = true)) R.drawable.ic_place_sd
                    else R.drawable.ic_place_drive, dir)
            }
        drives += Place("Root (/)", R.drawable.ic_place_drive, File("/"))
        drives.forEach { addPlace(inflater, binding.placesPane, it) }
        // "/" is left out so breadcrumbs and labels match only real drives and fall back to root
        // outside them.
        roots = drives.filter { it.dir.path != "/" }

        // Google Drive is reached through the system document picker; the
        // entry shows only where Drive's provider is installed.
        packageManager.resolveContentProvider(DRIVE_AUTHORITY, 0)?.let {
            // Built by hand rather than with addPlace, so it has no folder, no drop target and no
            // highlight.
            val item = inflater.inflate(R.layout.item_place, binding.placesPane, false)
            item.findViewById<ImageView>(R.id.placeIcon)
                .setImageResource(R.drawable.ic_place_cloud)
            item.findViewById<TextView>(R.id.placeLabel).text = "Google Drive"
            item.setOnClickListener {
                // A launch failure shows a message instead of crashing.
                runCatching { pickFromDrive.launch(arrayOf("*/*")) }
                    .onFailure {
                        Toast.makeText(this, "Can't open Google Drive", Toast.LENGTH_SHORT).show()
                    }
            }
            binding.placesPane.addView(item)
        }
    }

    private fun addHeader(inflater: LayoutInflater, parent: LinearLayout, text: String) {
        // The cast assumes the header layout's root is a TextView.
        val tv = inflater.inflate(R.layout.item_place_header, parent, false) as TextView
        tv.text = text
        parent.addView(tv)
    }

    private fun addPlace(inflater: LayoutInflater, parent: LinearLayout, place: Place) {
        val view = inflater.inflate(R.layout.item_place, parent, false)
        view.findViewById<ImageView>(R.id.placeIcon).setImageResource(place.icon)
        view.findViewById<TextView>(R.id.placeLabel).text = place.label
        // Clicking a place records the jump in history like any other navigation.
        view.setOnClickListener { navigate(place.dir) }
        // Only Pictures has a settable location
        if (place.label == "Pictures") {
            view.setOnLongClickListener { showPicturesMenu(view, place.dir); true }
            view.setOnContextClickListener { showPicturesMenu(view, place.dir); true }
        }
        // Drags whose local state is not a list, such as those from other windows, are refused;
        // returning true for the remaining drag events keeps this row eligible for the drop.
        view.setOnDragListener { _, e ->
            val moved = e.localState as? List<*>
            if (moved == null) false else {
                val files = moved.filterIsInstance<File>()
                if (e.action == DragEvent.ACTION_DROP) dropInto(place.dir, files)
                true
            }
        }
        parent.addView(view)
        // Recorded so highlightPlace can mark this row.
        placeViews += place.dir to view
    }

    // ---------- Google Drive via the document picker ----------

    private val pickFromDrive = registerForActivityResult(
        object : ActivityResultContracts.OpenMultipleDocuments() {
            // The picker opens at the Drive provider's roots rather than the last used location.
            override fun createIntent(context: Context, input: Array<String>): Intent =
                super.createIntent(context, input).putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildRootsUri(DRIVE_AUTHORITY))
        }
    ) { uris ->
        if (uris.isNotEmpty()) drivePicked(uris)
    }

    private fun drivePicked(uris: List<Uri>) {
        // Copying needs an open folder that is writable; without one only a single picked file can
        // be opened.
        val dir = current?.takeIf { it.isDirectory && it.canWrite() }
        val actions = buildList {
            // Open is offered for a single pick only, so with several files and no writable folder
            // the list is empty and a toast explains why.
            if (uris.size == 1) add("Open")
            if (dir != null) add("Copy to this folder")
        }
        if (actions.isEmpty()) {
            Toast.makeText(this, "Open a folder you can write to, then pick again", Toast.LENGTH_SHORT).show()
            return
        }
        // A single pick is titled by its display name when the provider supplies one.
        val title = if (uris.size == 1) displayName(this, uris[0]) ?: "Google Drive"
            else "${uris.size} files from Google Drive"
        AlertDialog.Builder(this).setTitle(title)
            .setItems(actions.toTypedArray()) { _, which ->
                if (actions[which] == "Open") openUri(uris[0])
                else copyFromDrive(uris, dir!!)
            }
            .show()
    }

    // Direct viewer first, then the chooser.
    private fun openUri(uri: Uri) {
        val type = contentResolver.getType(uri) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The direct view intent is tried first, the chooser only if that throws, and the toast
        // only if both fail.
        val opened = runCatching { startActivity(intent) }.isSuccess
            || runCatching { startActivity(Intent.createChooser(intent, "Open with")) }
                .isSuccess
        if (!opened) Toast.makeText(this, "No app can open this file", Toast.LENGTH_SHORT).show()
    }

    private fun copyFromDrive(uris: List<Uri>, dir: File) {
        lifecycleScope.launch {
            val n = withContext(Dispatchers.IO) {
                // A URI counts as copied only if its stream opens, it has a usable display name
                // and the copy completes; any exception counts it as failed.
                uris.count { uri ->
                    runCatching {
                        contentResolver.openInputStream(uri)?.use { input ->
                            val name = displayName(this@FileManagerActivity, uri)?.substringAfterLast('/')
                                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                                ?: return@count false
                            // A clashing name gets a numbered name instead of overwriting.
                            val out = uniqueFile(dir, name)
                            out.outputStream().use { input.copyTo(it) }
                            true
                        } ?: false
                    }.getOrDefault(false)
                }
            }
            Toast.makeText(this@FileManagerActivity,
                if (n == uris.size) "Copied $n from Google Drive"
                else "Copied $n of ${uris.size} from Google Drive", Toast.LENGTH_SHORT).show()
            // Reloaded only if the user is still in the target folder.
            if (current == dir) load(dir)
        }
    }

    private fun highlightPlace() {
        val cur = current?.absolutePath
        // Every place row whose folder equals the open one is highlighted; Home and Internal
        // storage share a folder, so both light up together.
        placeViews.forEach { (dir, view) -> view.isSelected = dir.absolutePath == cur }
    }

    // ---------- navigation ----------

    private fun navigate(dir: File, record: Boolean = true) {
        // Navigating to the folder already shown records nothing, so clicking its place or crumb
        // again does not grow history.
        if (record) {
            current?.let { if (it != dir) { back.addLast(it); forward.clear() } }
        }
        current = dir
        load(dir)
    }

    private fun goBack() {
        // With an empty back stack nothing happens.
        val target = back.removeLastOrNull() ?: return
        current?.let { forward.addLast(it) }
        current = target
        load(target)
    }

    private fun goForward() {
        val target = forward.removeLastOrNull() ?: return
        current?.let { back.addLast(it) }
        current = target
        load(target)
    }

    private fun goUp() {
        // At the filesystem root parentFile is null and Up does nothing.
        val parent = current?.parentFile ?: return
        navigate(parent)
    }

    private fun updateNavButtons() {
        // Buttons are dimmed to 35% rather than disabled; their handlers already do nothing when
        // there is nowhere to go.
        binding.btnBack.alpha = if (back.isEmpty()) 0.35f else 1f
        binding.btnForward.alpha = if (forward.isEmpty()) 0.35f else 1f
        binding.btnUp.alpha = if (current?.parentFile != null) 1f else 0.35f
    }

    /**
     * Chrome updates happen at once; the listing arrives later on the main thread.
     */
    internal fun load(dir: File) {
        // opening the Desktop folder re-syncs the desktop's file icons
        if (dir.parentFile?.absolutePath == Environment.getExternalStorageDirectory().absolutePath
            && dir.name == "Desktop") MainActivity.refreshDesktopFiles()
        // Clearing the box also fires the text watcher, which renders the old listing with an
        // empty filter until the new one arrives.
        binding.filterInput.text?.clear()
        filter = ""
        updateNavButtons()
        buildBreadcrumbs(dir)
        highlightPlace()
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                // Folders sort before files (false before true), then names compare lowercase.
                // listFiles returns null when the folder can't be read, and that null is kept to
                // pick the message below.
                dir.listFiles()?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            }
            // A result for a folder the user has already left is discarded, so a slow listing
            // can't overwrite a newer one.
            if (current != dir) return@launch
            listing = list ?: emptyList()
            // unreadable is true only when listFiles returned null; an empty readable folder gives
            // an empty list and the plain empty message.
            render(unreadable = list == null)
        }
    }

    private fun render(unreadable: Boolean = false) {
        val shown = if (filter.isEmpty()) listing
            else listing.filter { it.name.contains(filter, ignoreCase = true) }
        adapter.submit(shown)
        // The message text is set even while hidden, so it is ready when a filter later empties
        // the list.
        binding.emptyText.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        binding.emptyText.text = when {
            unreadable -> "Can't open this folder. Check file access permission."
            filter.isNotEmpty() -> "No items match your search."
            else -> "This folder is empty."
        }
        // Check mode is kept only while something is selected.
        if (sel.isEmpty()) adapter.checkMode = false
        updateStatus()
    }

    /**
     * 1 gives "1 item"; 0 and 3 give "0 items" and "3 items".
     */
    private fun items(n: Int) = "$n item" + if (n == 1) "" else "s"

    private fun updateStatus() {
        // Counts the rows shown after filtering, not the whole folder.
        binding.statusText.text =
            items(adapter.itemCount) + if (sel.isEmpty()) "" else "    ${items(sel.size)} selected"
    }

    // ---------- view modes ----------

    private fun applyViewMode(view: String) {
        // Every mode other than details is a grid.
        val grid = view != "details"
        adapter.grid = grid
        // Modes without an entry fall back to 52 dp icons.
        adapter.iconDp = ICON_DP[view] ?: 52
        binding.fileList.layoutManager = if (grid)
            GridLayoutManager(this, spansFor(view))
        else LinearLayoutManager(this)
        binding.listHeader.visibility = if (grid) View.GONE else View.VISIBLE
        binding.btnView.setImageResource(
            if (grid) R.drawable.ic_view_list else R.drawable.ic_view_grid
        )
    }

    // Span count follows the list's own width once it is laid out, else
    // the screen width.
    private fun spansFor(view: String): Int {
        // Medium cells are 110 dp; at density 2 that is 220 px, so a 1000 px list gets 4 spans,
        // and anything narrower than two cells still gets 2.
        val cell = (CELL_DP[view] ?: 110) * resources.displayMetrics.density
        // The list's width is 0 before its first layout.
        val paneW = binding.fileList.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        return (paneW / cell).toInt().coerceAtLeast(2)
    }

    private fun fitSpans() {
        // The details view uses a linear layout and has no spans to fit.
        val grid = binding.fileList.layoutManager as? GridLayoutManager ?: return
        val want = spansFor(Prefs.fmView(this))
        // Assigning spanCount relays out the grid, so it is set only when the count changes.
        if (grid.spanCount != want) grid.spanCount = want
    }

    private fun setView(view: String) {
        // Saved before applying, so a later fitSpans, which reads the mode back, sees the new one.
        Prefs.setFmView(this, view)
        applyViewMode(view)
    }

    private fun showViewMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Item ids are indices into VIEWS, which the click handler maps back to a mode key.
        VIEWS.forEachIndexed { i, (_, label) ->
            menu.menu.add(0, i, i, label).isCheckable = true
        }
        menu.menu.setGroupCheckable(0, true, true)
        // An unrecognised saved mode checks the first entry.
        menu.menu.getItem(VIEWS.indexOfFirst { it.first == Prefs.fmView(this) }.coerceAtLeast(0)).isChecked = true
        menu.setOnMenuItemClickListener { setView(VIEWS[it.itemId].first); true }
        menu.show()
    }

    // ---------- breadcrumbs ----------

    private fun buildBreadcrumbs(dir: File) {
        binding.crumbBar.removeAllViews()
        // crumbs inside a known drive start at its place name; otherwise root "/"
        val drive = roots.filter { dir.path == it.dir.path || dir.path.startsWith(it.dir.path + "/") }
            .maxByOrNull { it.dir.path.length }
        var path = drive?.dir ?: File("/")
        // Empty pieces are dropped, so a trailing or doubled slash adds no crumb.
        val parts = dir.path.removePrefix(path.path).split('/').filter { it.isNotEmpty() }
        addCrumb(drive?.label ?: "/", path)
        for (p in parts) {
            path = File(path, p)
            addChevron()
            addCrumb(p, path)
        }
        // Posted so scrolling happens after the new crumbs are measured, keeping the deepest
        // folder in view.
        binding.crumbScroll.post { binding.crumbScroll.fullScroll(View.FOCUS_RIGHT) }
    }

    private fun addCrumb(label: String, dir: File) {
        TextView(this).apply {
            text = label
            // Drawn white for the dark chrome; restyle turns white text dark on the light styles.
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            setPadding(dp(8), dp(4), dp(8), dp(4))
            setBackgroundResource(R.drawable.bg_item_ripple)
            setOnClickListener { navigate(dir) }
            restyle(this)
            binding.crumbBar.addView(this)
        }
    }

    private fun addChevron() {
        ImageView(this).apply {
            setImageResource(R.drawable.ic_chevron_right)
            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16))
            binding.crumbBar.addView(this)
        }
    }

    // ---------- light chrome ----------

    /** Repaints the dark file chrome for the light desktop styles, walking
     *  the whole view tree below [v]; the window title bar is left alone. */
    fun restyle(v: View) {
        // The title bar keeps its own look, and nothing changes outside the light styles.
        if (!light || v.id == R.id.windowTitleBar) return
        val mac = Prefs.desktopStyle(this) == "mac"
        val paneGray = if (mac) 0xFFF2F2F2.toInt() else 0xFFF6F5F4.toInt()
        // Only flat color backgrounds are recognised: the window color becomes white, and pane and
        // card colors become the light gray.
        val bg = (v.background as? ColorDrawable)?.color
        val fmBg = getColor(R.color.bd_fm_bg)
        val fmPane = getColor(R.color.bd_fm_pane)
        val setCard = getColor(R.color.bd_set_card)
        when {
            bg == fmBg -> v.setBackgroundColor(0xFFFFFFFF.toInt())
            bg == fmPane || bg == setCard -> v.setBackgroundColor(paneGray)
        }
        when (v.id) {
            // Fields and rows get light backgrounds by id, whatever their current color.
            R.id.crumbScroll, R.id.filterInput -> v.setBackgroundResource(R.drawable.bg_fm_field_light)
            R.id.fileItem, R.id.placeItem -> v.setBackgroundResource(R.drawable.bg_fm_item_light)
        }
        if (v is ImageButton) v.imageTintList =
            ColorStateList.valueOf(0xFF1D1D1D.toInt())
        if (v is TextView && v.id != R.id.btnGrant) {
            // White text becomes near-black and any other color becomes mid-gray; the grant button
            // keeps its colors.
            if (v.currentTextColor == 0xFFFFFFFF.toInt())
                v.setTextColor(0xFF1D1D1D.toInt())
            else v.setTextColor(0xFF6E6E6E.toInt())
            v.setHintTextColor(0xFF6E6E6E.toInt())
        }
        // Recurses through the whole subtree, so calling it on the root repaints everything
        // inflated so far.
        if (v is ViewGroup) for (i in 0 until v.childCount) restyle(v.getChildAt(i))
    }

    /**
     * Truncates, so 13 dp at density 1.5 is 19 px, not 19.5.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- selection ----------

    private fun open(f: File) {
        // Folders open in place, with history; anything else goes to an external viewer or the
        // notepad.
        if (f.isDirectory) navigate(f) else openFile(f, false)
    }

    private fun openFile(f: File, chooser: Boolean) {
        // Delegates to the companion so other screens can open files the same way.
        Companion.openFile(this, f, chooser)
    }

    /** A plain click opens; Shift selects a range from the anchor, and Ctrl
     *  (or check mode) toggles the item. The touch listener records the
     *  event's meta state in [lastMeta] before the click arrives. */
    fun onItemClick(f: File) {
        // The recorded meta is consumed here so it cannot leak into a later click.
        val meta = lastMeta.also { lastMeta = 0 }
        val ctrl = meta and KeyEvent.META_CTRL_ON != 0
        if (meta and KeyEvent.META_SHIFT_ON != 0) {
            val items = adapter.items
            val to = items.indexOf(f)
            // Without a valid anchor the clicked item becomes the anchor and only it is selected.
            // With rows a, b, c, d, e, anchor b and a Shift-click on d select b, c and d;
            // Ctrl+Shift adds that range to the current selection instead of replacing it.
            val from = selAnchor?.let { items.indexOf(it) }?.takeIf { it >= 0 } ?: to.also { selAnchor = f }
            if (!ctrl) sel.clear()
            sel.addAll(items.subList(minOf(from, to), maxOf(from, to) + 1))
        } else if (ctrl || adapter.checkMode) {
            // A toggled item anchors later Shift ranges.
            if (!sel.remove(f)) sel.add(f)
            selAnchor = f
            // Toggling the last item off also leaves check mode.
            if (sel.isEmpty()) adapter.checkMode = false
        } else { clearSelection(); open(f); return }
        selectionChanged()
    }

    /** Long press: selects the item, enters check mode and opens its menu. */
    fun onItemLong(f: File, v: View) {
        // Long-pressing an item already selected keeps the selection so the menu acts on all of
        // it; in check mode a new item is added instead of replacing the rest.
        if (f !in sel) {
            if (!adapter.checkMode) sel.clear()
            sel.add(f); selAnchor = f
        }
        adapter.checkMode = true
        selectionChanged()
        showMenu(f, v)
    }

    /** Right-click on a row: selects it unless already selected, without
     *  entering check mode. */
    fun onItemMenu(f: File, v: View) {
        // Right-clicking an item already selected keeps the selection so its menu applies to every
        // selected file.
        if (f !in sel) { sel.clear(); sel.add(f); selAnchor = f; selectionChanged() }
        showMenu(f, v)
    }

    private fun clearSelection(): Boolean {
        // Returns whether anything changed, letting Back and Escape fall through when there was
        // nothing to clear.
        if (sel.isEmpty() && !adapter.checkMode) return false
        sel.clear(); adapter.checkMode = false; selectionChanged(); return true
    }

    private fun selectionChanged() { adapter.selectionChanged(); updateStatus() }

    private fun showMenu(f: File, anchor: View) {
        // The menu acts on the whole selection only if the pressed item is part of it.
        val files = if (f in sel) sel.toList() else listOf(f)
        val single = files.size == 1
        val menu = PopupMenu(this, anchor)
        // Items directly inside the Recycle Bin get Restore and a permanent delete in place of
        // Delete.
        val inTrash = f.parentFile == trashDir()
        with(menu.menu) {
            if (single) {
                add(0, 1, 0, "Open")
                if (!f.isDirectory) add(0, 2, 1, "Open with…")
                else add(0, 4, 1, "Open in Terminal")
            }
            add(1, 10, 2, "Cut")
            add(1, 11, 3, "Copy")
            if (single && f.isDirectory && hasClip)
                add(1, 12, 4, "Paste into folder")
            add(1, 13, 5, "Copy as path")
            // Share is offered only when no folder is involved.
            if (files.none { it.isDirectory }) add(1, 16, 5, "Share")
            if (single) add(1, 14, 6, "Rename")
            if (inTrash) add(2, 15, 7, "Restore")
            add(2, 5, 7, if (inTrash) "Delete Immediately" else "Delete")
            add(2, 3, 8, "Properties")
        }
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> open(f)
                2 -> openFile(f, chooser = true)
                // One item gets its detail dialog; several get the summary.
                3 -> if (single) showProperties(f) else showProperties(files)
                4 -> Taskbar.openTerminal(this, f)
                5 -> if (inTrash) confirmDelete(files) else moveToTrash(files)
                10 -> setClip(files, cut = true)
                11 -> setClip(files, cut = false)
                12 -> paste(f)
                13 -> copyPath(files)
                14 -> rename(f)
                16 -> share(files)
                15 -> {
                    // Each item is restored independently; only the failures are counted.
                    val failed = files.count { !restore(it) }
                    if (failed > 0) Toast.makeText(this,
                        "Can't restore ${files.singleOrNull()?.name ?: "$failed of ${files.size} items"}",
                        Toast.LENGTH_SHORT).show()
                    current?.let { load(it) }
                    MainActivity.refreshDesktopFiles()
                }
            }
            true
        }
        menu.show()
    }

    /** Android's own sharing sheet, fed through the app's FileProvider grant. */
    private fun share(files: List<File>) {
        runCatching {
            val uris = files.map {
                // The authority is the package name plus ".files"; FileProvider throws for files
                // outside its configured paths, which ends in the failure toast.
                FileProvider.getUriForFile(this, "$packageName.files", it)
            }
            val types = files.map {
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(FileKinds.ext(it)) ?: "*/*"
            }.distinct()
            val type = types.singleOrNull()
                ?: types.map { it.substringBefore('/') }.distinct().singleOrNull()?.let { "$it/*" }
                ?: "*/*"
            // One file uses ACTION_SEND; several use ACTION_SEND_MULTIPLE with the URIs as a list.
            val send = if (uris.size == 1)
                Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            send.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "Share"))
        }.onFailure { Toast.makeText(this, "Can't share", Toast.LENGTH_SHORT).show() }
    }

    private fun dropInto(dir: File, files: List<File>) {
        // Files already in dir, and dir itself or a folder holding it, are skipped.
        val movable = files.filter { it.parentFile != dir && !(dir.canonicalPath + "/").startsWith(it.canonicalPath + "/") }
        if (movable.isEmpty()) return
        lifecycleScope.launch {
            val failed = withContext(Dispatchers.IO) {
                movable.count { f ->
                    !runCatching {
                        val to = uniqueFile(dir, f.name)
                        // The Recycle Bin takes files through trash, which records where they came
                        // from. Elsewhere a rename is tried first; when it fails, as it does across
                        // volumes, the tree is copied under the new name and the source deleted.
                        if (dir == trashDir()) trash(f)
                        else if (f.renameTo(to)) true
                        else if (f.copyRecursively(to)) { f.deleteRecursively(); true }
                        else false
                    }.getOrDefault(false)
                }
            }
            // Reloads even after failures, since some files may have moved.
            if (failed > 0) Toast.makeText(this@FileManagerActivity,
                "Couldn't move $failed of ${movable.size}", Toast.LENGTH_SHORT).show()
            current?.let { load(it) }
            MainActivity.refreshDesktopFiles()
        }
    }

    private fun startDrag(v: View) {
        // A view without an adapter position starts no drag.
        val pos = binding.fileList.getChildAdapterPosition(v).takeIf { it != RecyclerView.NO_POSITION } ?: return
        val f = adapter.items.getOrNull(pos) ?: return
        if (f !in sel) { sel.clear(); sel.add(f); selAnchor = f; selectionChanged() }
        // The selection list travels as local state; drop targets read it back and ignore drags
        // whose state is not a list.
        v.startDragAndDrop(null, View.DragShadowBuilder(v), sel.toList(), 0)
    }

    /** Right-click/long-press on the folder space — the empty strip below
     *  the rows and the whole empty-folder view. */
    fun showFolderMenu(anchor: View) {
        // Nothing to act on before the first folder is set.
        val dir = current ?: return
        val menu = PopupMenu(this, anchor)
        if (hasClip) menu.menu.add(0, 1, 0, "Paste")
        menu.menu.add(0, 2, 1, "New folder")
        menu.menu.add(0, 6, 2, "View…")
        menu.menu.add(0, 3, 2, "Refresh")
        menu.menu.add(0, 4, 3, "Open in Terminal")
        menu.menu.add(0, 5, 4, "Properties")
        // Offered only while the bin itself is open.
        if (dir == trashDir()) menu.menu.add(0, 7, 5, "Empty Recycle Bin")
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> paste(dir)
                2 -> newFolder(dir)
                3 -> load(dir)
                4 -> Taskbar.openTerminal(this, dir)
                5 -> showProperties(dir)
                6 -> showViewMenu(anchor)
                // Reloads the bin once emptying finishes off the main thread.
                7 -> confirmEmptyTrash(this) { load(dir) }
            }
            true
        }
        menu.show()
    }

    private fun setUpListInput() {
        // Mouse drags that start on a row begin drag-and-drop; touch drags
        // stay with RecyclerView scrolling.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        binding.fileList.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            private var downItem: View? = null
            private var downX = 0f
            private var downY = 0f

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Recorded for every event, mouse or touch, before its click reaches onItemClick;
                // heldMeta adds the keyboard's Ctrl and Shift, which touch events don't carry.
                lastMeta = e.metaState or heldMeta
                // Touch events are never intercepted, so finger drags scroll the list.
                if (!e.isFromSource(InputDevice.SOURCE_MOUSE)) return false
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        val button = e.buttonState
                        // Only a primary press arms a drag; right and middle presses leave
                        // downItem null.
                        downItem = if (button and
                            (MotionEvent.BUTTON_SECONDARY or MotionEvent.BUTTON_TERTIARY) == 0) {
                            rv.findChildViewUnder(e.x, e.y)
                        } else {
                            null
                        }
                        downX = e.x
                        downY = e.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val item = downItem
                        // The drag starts once the pointer is farther than the touch slop from the
                        // press point, measured as straight-line distance.
                        if (item != null && hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) {
                            downItem = null
                            // Dragging an unselected file starts a new selection.
                            startDrag(item)
                            // The gesture now belongs to the drag.
                            return true
                        }
                    }
                    // A release or cancel before the slop is passed leaves the press an ordinary
                    // click.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> downItem = null
                }
                return false
            }
        })

        // Rubber-band selection on empty space, updated live while dragging.
        var bandOrigin: PointF? = null
        // Selection when the band started; while the band is active the selection is this set plus
        // whatever the band currently touches.
        var bandBase = emptySet<File>()
        val band = GradientDrawable().apply {
            // Translucent fill with a 1 dp solid edge of the same blue.
            setColor(0x330078D4); setStroke(dp(1), 0xFF0078D4.toInt())
        }
        // Presses without the secondary button.
        fun atSpace(e: MotionEvent) = e.buttonState and MotionEvent.BUTTON_SECONDARY == 0

        // Taps on empty space clear the selection; a long press there opens
        // the folder menu.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returns false so the tap still reaches the list's own handling.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (binding.fileList.findChildViewUnder(e.x, e.y) == null) clearSelection()
                return false
            }
            override fun onLongPress(e: MotionEvent) {
                if (binding.fileList.findChildViewUnder(e.x, e.y) == null) showFolderMenu(binding.fileList)
            }
        })
        // The gesture detector sees every event first; the band logic then runs only for mouse
        // presses on empty space.
        binding.fileList.setOnTouchListener { _, e ->
            detector.onTouchEvent(e)
            val bandStart = bandOrigin
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (e.isFromSource(InputDevice.SOURCE_MOUSE) && atSpace(e) &&
                        binding.fileList.findChildViewUnder(e.x, e.y) == null) {
                        // Without Ctrl a new band starts from an empty selection; with Ctrl it
                        // extends the current one.
                        if ((e.metaState or heldMeta) and KeyEvent.META_CTRL_ON == 0) {
                            sel.clear()
                        }
                        // Band selection leaves check mode.
                        adapter.checkMode = false
                        bandBase = sel.toSet()
                        bandOrigin = PointF(e.x, e.y)
                        // Starts as an empty rectangle at the press point and grows with each
                        // move.
                        band.setBounds(e.x.toInt(), e.y.toInt(), e.x.toInt(), e.y.toInt())
                        binding.fileList.overlay.add(band)
                        selectionChanged()
                    }
                }
                MotionEvent.ACTION_MOVE -> if (bandStart != null) {
                    val rect = Rect(
                        minOf(bandStart.x, e.x).toInt(), minOf(bandStart.y, e.y).toInt(),
                        maxOf(bandStart.x, e.x).toInt(), maxOf(bandStart.y, e.y).toInt()
                    )
                    band.setBounds(rect)
                    // Only children currently laid out are tested, so rows scrolled out of view
                    // never join the band.
                    val touched = (0 until binding.fileList.childCount)
                        .map { binding.fileList.getChildAt(it) }
                        .filter { rect.intersects(it.left, it.top, it.right, it.bottom) }
                        .mapNotNull { adapter.items.getOrNull(binding.fileList.getChildAdapterPosition(it)) }
                        .toSet()
                    // Ctrl adds to what was already selected; a plain band replaces it.
                    val newSel: Set<File> = bandBase + touched
                    // Repaints only when the set actually changes, not on every pointer move.
                    if (newSel != sel) {
                        sel.clear(); sel.addAll(newSel); selectionChanged()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (bandStart != null) {
                    // Removing the overlay and clearing the origin ends the band; the selection it
                    // made stays.
                    binding.fileList.overlay.remove(band)
                    bandOrigin = null
                }
            }
            // Consume the event while a band is, or was until now, active.
            bandStart != null || bandOrigin != null
        }

        // A drop counts only over a folder row that is not itself among the dragged files; drops
        // on empty space or on a file are accepted but do nothing.
        binding.fileList.setOnDragListener { _, e ->
            val moved = e.localState as? List<*>
            if (moved == null) false else {
                val files = moved.filterIsInstance<File>()
                if (e.action == DragEvent.ACTION_DROP) {
                    val over = binding.fileList.findChildViewUnder(e.x, e.y)
                        ?.let { adapter.items.getOrNull(binding.fileList.getChildAdapterPosition(it)) }
                    if (over != null && over.isDirectory && over !in files) dropInto(over, files)
                }
                true
            }
        }
        // Right-click on the list itself, not on a row, opens the folder menu.
        binding.fileList.setOnContextClickListener { v -> showFolderMenu(v); true }
        // The empty-folder view is the sibling that takes the touch when the folder is empty
        binding.emptyText.setOnLongClickListener { showFolderMenu(it); true }
        // The empty-folder view gets the same menu through long press and right-click.
        binding.emptyText.setOnContextClickListener { v -> showFolderMenu(v); true }
    }

    // ---------- file ops ----------

    private fun setClip(files: List<File>, cut: Boolean) {
        // The clip lives in the companion, shared by every window in the process, not on the
        // system clipboard.
        Companion.setClip(files, cut)
        // One file is named; several are counted.
        Toast.makeText(this, "${if (cut) "Cut" else "Copied"} ${files.singleOrNull()?.name ?: "${files.size} items"}",
            Toast.LENGTH_SHORT).show()
    }

    private fun copyPath(files: List<File>) {
        // Unlike Cut and Copy this uses the system clipboard, one absolute path per line.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText("Path", files.joinToString("\n") { it.absolutePath })
        )
        Toast.makeText(this, "Path copied", Toast.LENGTH_SHORT).show()
    }

    private fun paste(dir: File) {
        // Taken before the paste so the toast can still count the files after a cut empties the
        // clip.
        val files = clip
        if (files.isEmpty()) return
        lifecycleScope.launch {
            // pasteInto runs with the companion's clip and cut flag as defaults.
            val failed = withContext(Dispatchers.IO) { pasteInto(dir) }
            MainActivity.refreshDesktopFiles()
            if (failed > 0) Toast.makeText(this@FileManagerActivity,
                "Couldn't paste $failed of ${files.size}", Toast.LENGTH_SHORT).show()
            current?.let { load(it) }
        }
    }

    /**
     * onOk runs only for a non-blank name without a slash; any other name closes the dialog with
     * no action.
     */
    private fun askName(title: String, initial: String, action: String, onOk: (String) -> Unit) {
        val input = EditText(this).apply {
            setText(initial)
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
            setSingleLine(true)
            // Select just the base name, not ".txt"
            val dot = initial.lastIndexOf('.')
            // For "notes.txt" characters 0 to 5 are selected; a leading dot as in ".profile", or
            // no dot at all, selects the whole name.
            setSelection(0, if (dot > 0) dot else initial.length)
        }
        val box = FrameLayout(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(title).setView(box)
            .setPositiveButton(action) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isNotEmpty() && '/' !in name) onOk(name)
            }
            .setNegativeButton("Cancel", null)
            .create().also { dlg ->
                // Bring the keyboard up with the dialog.
                dlg.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
            .show()
        // Focus goes to the field after the dialog is shown so the visible soft input mode applies
        // to it.
        input.requestFocus()
    }

    private fun rename(f: File) =
        askName("Rename", f.name, "Rename") { name ->
            val to = File(f.parentFile, name)
            // An existing target is refused, so a rename never replaces another file.
            if (to.exists() || !f.renameTo(to))
                Toast.makeText(this, "Can't rename ${f.name}", Toast.LENGTH_SHORT).show()
            current?.let { load(it) }
            MainActivity.refreshDesktopFiles()
        }

    /**
     * The suggested name is already free, such as "New folder (2)" when "New folder" exists;
     * mkdirs returns false when the chosen name is taken, which shows the failure toast.
     */
    private fun newFolder(dir: File) =
        askName("New folder", uniqueFile(dir, "New folder").name, "Create") { name ->
            if (File(dir, name).mkdirs()) load(dir)
            else Toast.makeText(this, "Couldn't create folder", Toast.LENGTH_SHORT).show()
        }

    private fun moveToTrash(files: List<File>) {
        // A single item goes straight to the bin; several need confirmation.
        if (files.size == 1) { trashNow(files); return }
        AlertDialog.Builder(this)
            .setTitle("Move ${files.size} items to the Recycle Bin?")
            .setPositiveButton("Delete") { _, _ -> trashNow(files) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Files are moved into the Recycle Bin, where Restore can put them back. */
    private fun trashNow(files: List<File>) {
        lifecycleScope.launch {
            // Failures are collected rather than stopping the loop, so every file is tried.
            val failed = withContext(Dispatchers.IO) { files.filterNot { trash(it) } }
            if (failed.isNotEmpty())
                Toast.makeText(this@FileManagerActivity,
                    "Can't delete ${failed.singleOrNull()?.name ?: "${failed.size} items"}",
                    Toast.LENGTH_SHORT).show()
            current?.let { load(it) }
            MainActivity.refreshDesktopFiles()
        }
    }

    /** Permanent delete, bypassing the Recycle Bin. */
    private fun confirmDelete(files: List<File>) {
        // One file is quoted by name; several are counted.
        val what = files.singleOrNull()?.let { "\"${it.name}\"" } ?: "${files.size} items"
        AlertDialog.Builder(this)
            .setTitle("Delete $what immediately?")
            .setMessage("You can't undo this action.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    // deleteRecursively can remove part of a folder and still report failure.
                    val failed = withContext(Dispatchers.IO) { files.filterNot { it.deleteRecursively() } }
                    if (failed.isNotEmpty())
                        Toast.makeText(this@FileManagerActivity,
                            "Can't delete ${failed.singleOrNull()?.name ?: "${failed.size} items"}",
                            Toast.LENGTH_SHORT).show()
                    current?.let { load(it) }
                    MainActivity.refreshDesktopFiles()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showProperties(files: List<File>) {
        val dirs = files.count { it.isDirectory }
        // Anything not a directory counts as a file.
        val fs = files.size - dirs
        // Location is the first file's parent; size sums only plain files, so folder contents are
        // not counted.
        AlertDialog.Builder(this)
            .setTitle(items(files.size))
            .setMessage("Contains: $fs files, $dirs folders\nLocation: ${files.first().parent}"
                + "\nSize: ${FileKinds.formatSize(files.filter { it.isFile }.sumOf { it.length() })}")
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showProperties(f: File) {
        val df = DateFormat.getDateTimeInstance()
        // Folders show a dash; their contents are not measured.
        val size = if (f.isDirectory) "—" else FileKinds.formatSize(f.length())
        AlertDialog.Builder(this)
            .setTitle(f.name)
            .setMessage(
                "Type: ${FileKinds.typeLabel(f)}\n" +
                "Location: ${f.parent}\n" +
                "Size: $size\n" +
                "Modified: ${df.format(Date(f.lastModified()))}"
            )
            .setPositiveButton("OK", null)
            .show()
    }

    companion object {
        /**
         * Checked in buildPlaces to decide whether Drive is listed, and used as the picker's
         * starting root.
         */
        private const val DRIVE_AUTHORITY = "com.google.android.apps.docs.storage"

        /**
         * Whether the clip was cut; pasteInto moves instead of copying when it is set.
         */
        private var clipCut = false
        /**
         * Held weakly, so the companion does not keep a closed window in memory.
         */
        private var live: WeakReference<FileManagerActivity>? = null
        /**
         * Set by show(); consumed by the live window's pendingDir() on create, new intent, resume,
         * or straight from show().
         */
        var pendingDir: File? = null
        /** When set, the clip is pasted into pendingDir once it is opened. */
        var pendingPaste = false
        private val VIEWS = listOf("details" to "Details", "small" to "Small icons",
            "medium" to "Medium icons", "large" to "Large icons")
        /**
         * Mode keys missing from these maps, such as details, fall back to 52 dp icons and 110 dp
         * cells.
         */
        private val ICON_DP = mapOf("small" to 32, "medium" to 52, "large" to 96)
        private val CELL_DP = mapOf("small" to 84, "medium" to 110, "large" to 160)
        /**
         * Files waiting to be pasted; shared by every window in the process.
         */
        private var clip: List<File> = emptyList()

        /**
         * A dot-folder at the root of external storage; each call builds a new File, and File
         * equality compares paths, so == against it works.
         */
        fun trashDir() = File(Environment.getExternalStorageDirectory(), ".Trash")

        /**
         * Any failure, including a missing cursor or column, yields null.
         */
        fun displayName(ctx: Context, uri: Uri): String? = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()

        val hasClip: Boolean get() = clip.isNotEmpty()

        /**
         * True only while a window is registered and not yet destroyed.
         */
        val isOpen: Boolean get() = live?.get()?.let { !it.isDestroyed } == true

        /**
         * Replaces the clip; the files themselves are touched only when pasteInto runs.
         */
        fun setClip(files: List<File>, cut: Boolean) {
            clip = files
            clipCut = cut
        }

        /** [name] in [dir], or "name (2).ext", "name (3).ext", … if taken. */
        fun uniqueFile(dir: File, name: String): File {
            var file = File(dir, name)
            // "photo.jpg" taken gives "photo (2).jpg", then "photo (3).jpg"; a name without a dot
            // such as "README" becomes "README (2)".
            val base = name.substringBeforeLast('.', name)
            val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            var i = 2
            while (file.exists()) {
                file = File(dir, "$base ($i)$ext")
                i++
            }
            return file
        }

        /** Target for a copy: [name] if free, else "copy_name", "copy_2_name", … */
        private fun copyFile(dir: File, name: String): File {
            val file = File(dir, name)
            if (!file.exists()) return file
            // "a.txt" taken gives "copy_a.txt", then "copy_2_a.txt", "copy_3_a.txt" and so on.
            var copy = File(dir, "copy_$name")
            var i = 2
            while (copy.exists()) {
                copy = File(dir, "copy_${i}_$name")
                i++
            }
            return copy
        }

        /** Copies or moves [files] into [dir]; returns how many failed. */
        fun pasteInto(dir: File, files: List<File> = clip, cut: Boolean = clipCut): Int {
            // Each file is handled on its own and counted when it fails or throws; a missing
            // source counts as failed.
            val failed = files.count { f ->
                !runCatching {
                    if (!f.exists()) false
                    // a folder can't go into itself or its own subfolder
                    else if (f.isDirectory &&
                        (dir.canonicalPath + "/").startsWith(f.canonicalPath + "/")) false
                    else if (cut && f.parentFile?.canonicalPath == dir.canonicalPath) true
                    else {
                        // Moves take a "name (2)" style name; copies use the copy_ prefix.
                        val to = if (cut) uniqueFile(dir, f.name) else copyFile(dir, f.name)
                        if (cut && f.renameTo(to)) true
                        else if (f.copyRecursively(to)) {
                            // After a move by copying, the source is deleted; the copy already
                            // counts as success.
                            if (cut) f.deleteRecursively()
                            true
                        } else false
                    }
                }.getOrDefault(false)
            }
            // After a cut the shared clip is emptied only when it was the list pasted; an explicit
            // list leaves the clip alone.
            if (cut && files === clip) clip = emptyList()
            return failed
        }

        // Trashed name -> original absolute path.
        private fun trashIndex() = File(trashDir(), ".index")

        private fun readIndex(): Properties {
            val p = Properties()
            // A missing or unreadable index gives an empty set of entries.
            runCatching { FileInputStream(trashIndex()).use { p.load(it) } }
            return p
        }

        /**
         * Failures are returned as a Result rather than thrown.
         */
        private fun writeIndex(p: Properties): Result<Unit> =
            runCatching { FileOutputStream(trashIndex()).use { p.store(it, null) } }

        // Synchronized with restore, so two batches on IO threads can't lose each other's index entries.
        @Synchronized
        fun trash(f: File): Boolean {
            val dir = trashDir()
            dir.mkdirs()
            var to = File(dir, f.name)
            // A clashing name gets the current time in milliseconds before the extension, as in
            // "report <millis>.pdf".
            if (to.exists()) {
                to = File(dir, f.nameWithoutExtension + " " + System.currentTimeMillis() +
                    (if (f.extension.isEmpty()) "" else "." + f.extension))
            }
            // The rename happens before the index is written, so a failed move leaves no entry.
            if (!f.renameTo(to)) return false
            val index = readIndex()
            // Keyed by the file's name inside the bin, valued by its original absolute path.
            index.setProperty(to.name, f.absolutePath)
            writeIndex(index)
            return true
        }

        @Synchronized
        fun restore(f: File): Boolean {
            val index = readIndex()
            // A file without an index entry goes back to the root of external storage.
            val original = index.getProperty(f.name)?.let { File(it) }
                ?: File(Environment.getExternalStorageDirectory(), f.name)
            val parent = original.parentFile ?: return false
            parent.mkdirs()
            // Restoring never overwrites: a taken original name becomes "name (2)".
            if (!f.renameTo(uniqueFile(parent, original.name))) return false
            // The entry is removed only after the file moved back.
            index.remove(f.name)
            writeIndex(index)
            return true
        }

        fun emptyTrash() {
            // Everything in the bin is deleted, the .index file included.
            trashDir().listFiles()?.forEach { it.deleteRecursively() }
        }

        fun openFile(c: Context, f: File, chooser: Boolean = false) {
            // Without the chooser, .txt files open in the app's own notepad.
            if (!chooser && FileKinds.ext(f) == "txt") {
                NotepadActivity.open(c, f)
                return
            }
            try {
                // The same ".files" authority as share.
                val uri = FileProvider.getUriForFile(c, c.packageName + ".files", f)
                val intent = Intent(Intent.ACTION_VIEW)
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileKinds.ext(f))
                intent.setDataAndType(uri, type ?: "*/*")
                // NEW_TASK lets c be a non-activity context; the read grant lets the viewer open
                // the provider URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                c.startActivity(if (chooser)
                    Intent.createChooser(intent, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                else intent)
            } catch (e: Exception) {
                // A direct open that throws retries once with the chooser; a chooser failure ends
                // in a toast, so the recursion stops after one retry.
                if (chooser) Toast.makeText(c, "No app can open this file", Toast.LENGTH_SHORT).show()
                else openFile(c, f, true)
            }
        }

        fun confirmEmptyTrash(a: Activity, done: () -> Unit) {
            AlertDialog.Builder(a)
                .setMessage("Permanently delete everything in the Recycle Bin?")
                .setPositiveButton("Empty") { _, _ ->
                    Thread {
                        emptyTrash()
                        a.runOnUiThread {
                            done()
                            MainActivity.refreshDesktopFiles()
                        }
                    }.start()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        /** Queues [dir]; an open window navigates to it right away. */
        fun show(dir: File?) {
            pendingDir = dir
            // Without a live window the folder waits in pendingDir for the next create or resume.
            val a = live?.get() ?: return
            if (a.isFinishing || a.isDestroyed) return
            // Switched to the UI thread because show() may be called from any thread; pendingDir()
            // re-reads the queue there, so a folder already consumed is not opened twice.
            a.runOnUiThread { a.pendingDir()?.let { a.navigate(it) } }
        }
    }
}
