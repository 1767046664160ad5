package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.elvinor.braindesktop.databinding.ActivityMainBinding
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MainActivity : ScaledActivity() {

    // Empty cell: an item with no package, used as a drop target.
    private val blankCell by lazy(BlankCellProvider)
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "ui_scale", "desktop_style" -> recreate()
            "wallpaper_uri" -> applyWallpaper()
        }
    }
    private lateinit var binding: ActivityMainBinding
    internal lateinit var desktopAdapter: AppAdapter
    private lateinit var startAdapter: AppAdapter
    private lateinit var taskbar: Taskbar
    private var allApps: List<AppInfo> = emptyList()
    private var cellPx = 0 to 0          // desktop cell (width, height) in px
    private var appsSeq = 0              // last package-change serial seen
    private var appsJob: Job? = null
    private var pointerX = 0f            // last touch position, for context menus
    private var pointerY = 0f
    private var swallowTouch = false     // eat the rest of a gesture that dismissed a menu
    private var shortcutKey = -1         // swallow the key-up of a handled shortcut
    private var metaAlone = false        // Win pressed with nothing else → start toggle on release
    private var overlayStart: StartMenu? = null   // start menu on an overlay window (over apps)

    protected open val external: Boolean = false   // this Home runs on the secondary display
    private var appliedOrientation: Int? = null // track so we only re-apply on change

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scaleAtCreate = Prefs.scale(this)
        Prefs.prefs(this).registerOnSharedPreferenceChangeListener(prefsListener)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        enableImmersive()
        applyOrientation()
        taskbar = Taskbar(this, binding.taskbar, { toggleStartMenu(!startShown) }, { toggleStartMenu(true) })
        if (CrashReporter.safeMode && savedInstanceState == null && !external) showSafeModeDialog()
        if (!updateChecked && !external) {          // once per process, at the real home only
            updateChecked = true
            Updater.check(this, lifecycleScope, false)
        }
        if (!external) BatteryAlert.maybeShow(this)  // at most once a day, never in safe mode
        allApps = cachedApps ?: emptyList()
        appsSeq = packageManager.getChangedPackages(0)?.sequenceNumber ?: 0

        desktopAdapter = AppAdapter(desktopApps(), R.layout.item_desktop_icon,
            onClick = { if (!afterIconHold()) openApp(it) }, longPressMenu = false,
            onMenu = AppMenuOpener(this))
        binding.desktopGrid.adapter = desktopAdapter
        enableDesktopDrag()
        applyDesktopIconSize()
        enableDesktopMenu()

        if (!external) live = WeakReference(this)      // the real home: get refs on changes

        // Status-bar inset pushes the grid down; taskbar clearance is applied
        // by layoutDesktopGrid() so its rows respect the reduced height.
        val topPad = binding.desktopGrid.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(binding.desktopGrid) { v, insets ->
            val top = topPad + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            if (top != v.paddingTop) {
                v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
                v.post { layoutDesktopGrid() }
            }
            insets
        }
        // Fit the grid to the actual space above the taskbar on every real
        // size change.
        binding.rootDesktop.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) binding.rootDesktop.post { layoutDesktopGrid() }
        }

        startAdapter = AppAdapter(
            allApps, R.layout.item_app,
            onClick = { openApp(it); toggleStartMenu(false) },
            onMenu = StartAppMenuOpener(this)
        )
        binding.startMenu.appList.layoutManager = GridLayoutManager(this, 5)
        binding.startMenu.appList.adapter = startAdapter

        // Tap empty desktop / grid area closes start menu
        binding.rootDesktop.setOnClickListener { toggleStartMenu(false) }
        binding.desktopGrid.setOnClickListener { toggleStartMenu(false) }

        // Search
        binding.startMenu.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim()?.lowercase(Locale.getDefault()) ?: ""
                if (q.isNotEmpty()) {
                    binding.startMenu.promoSection.visibility = View.GONE
                } else if (startShown) {
                    StartMenu.bindPromo(this@MainActivity, binding.startMenu,
                        Prefs.desktopStyle(this@MainActivity) !in setOf("mac", "ubuntu")) { toggleStartMenu(false) }
                }
                startAdapter.submit(if (q.isEmpty()) allApps
                    else allApps.filter { it.label.lowercase(Locale.getDefault()).contains(q) })
            }
        })

        refreshDesktop()
    }

    /** Desktop cells: the saved keys, else the default layout, padded with blanks. */
    internal fun desktopApps(): List<AppInfo> {
        if (cachedApps == null) return fillDesktop(emptyList()) // not loaded yet; async scan re-enters
        val saved = Prefs.desktopApps(this) // null ⇒ default layout
        val keys = saved ?: defaultDesktop()
        val items = keys.map { desktopItem(it) ?: blankCell }.toMutableList()

        // Recycle bin first, then the files of the Desktop folder — each only
        // when its key is not in the layout yet. Hidden (dot) files are skipped.
        val newcomers = mutableListOf<AppInfo>()
        if (TRASH_KEY !in keys) newcomers.add(trashItem())
        val children = desktopDir.listFiles()
        children?.filter { !it.name.startsWith(".") && "file:${it.absolutePath}" !in keys }
            ?.sortedWith(DeskFileNameComparator())
            ?.forEach { newcomers.add(fileItem(it)) }
        // Newcomers take blank slots first, the tail only when none is left.
        newcomers.forEach { app ->
            val blank = items.indexOfFirst { it.packageName.isEmpty() }
            if (blank >= 0) items[blank] = app else items.add(app)
        }
        // Persist only when something was added to a saved layout.
        if (saved != null && newcomers.isNotEmpty()) {
            Prefs.setDesktopApps(this, items.map { it.packageName })
        }
        return fillDesktop(items)
    }

    private val isComm get() = Prefs.desktopStyle(this) == "communicator"
    private var commView: CommDesk? = null
    private fun getComm(): CommDesk {
        commView?.let { return it }
        val c = CommDesk(this)
        commView = c
        binding.root.addView(c.root, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        return c
    }

    /** Swap the home layer for the active style. */
    private fun applyStyleHome() {
        val comm = isComm
        if (comm) getComm().setVisible(true) else commView?.setVisible(false)
        binding.desktopGrid.visibility = if (comm) View.GONE else View.VISIBLE
        // Communicator hides the taskbar and the start menu of this window.
        if (comm) {
            binding.taskbar.root.visibility = View.GONE
            binding.startMenu.root.visibility = View.GONE
        }
    }

    private fun trashItem() = AppInfo(
        "Recycle Bin", TRASH_KEY, ContextCompat.getDrawable(this, R.drawable.ic_trash)!!, "trash"
    )

    private fun fileItem(f: File) = AppInfo(
        f.name, "$FILE_PREFIX${f.absolutePath}",
        ContextCompat.getDrawable(this, FileKinds.icon(f))!!, "file"
    )

    private fun desktopItem(key: String): AppInfo? = when {
        key == TRASH_KEY -> trashItem()
        key.startsWith(FILE_PREFIX) -> {
            val f = File(key.removePrefix(FILE_PREFIX))
            if (f.exists()) fileItem(f) else null // deleted/renamed outside: vanish
        }
        else -> allApps.find { it.packageName == key }
    }

    /** Default layout keys when no pins have been saved yet. */
    private fun defaultDesktop(): List<String> {
        val head = listOfNotNull("files", "terminal", "notepad").mapNotNull { b ->
            allApps.find { it.builtin == b }?.packageName
        }
        val brain = allApps.filter { it.builtin == null && BRAIN_PACKAGES.any { p -> it.packageName.startsWith(p) } }
        val legacy = if (Prefs.legacyDesktop(this)) LEGACY_PINS.filter { p -> allApps.any { it.packageName == p } } else emptyList()
        return (head + legacy + TRASH_KEY + brain.map { it.packageName }).distinct()
    }

    /** Blank cells behind the real icons so the whole sheet is drop
     * targets. */
    private fun fillDesktop(l: List<AppInfo>): List<AppInfo> {
        val extra = (desktopCells - l.size).coerceAtLeast(0)
        return l + List(extra) { blankCell }
    }

    private var desktopCells = 0

    /** Reloads the app list; unless forced, only when packages changed
     * since the last check. */
    private fun refreshDesktop(force: Boolean = true) {
        val changed = packageManager.getChangedPackages(appsSeq)
        if (changed != null) appsSeq = changed.sequenceNumber
        if (!force && changed == null) return
        appsJob?.cancel()
        appsJob = lifecycleScope.launch {
            val apps = withContext(Dispatchers.IO) { loadStartMenuApps(this@MainActivity) }
            allApps = apps
            cachedApps = apps
            startAdapter.submit(allApps)
            desktopAdapter.submit(desktopApps())
            if (isComm) getComm().submit(allApps)
        }
    }

    internal var iconHeldAt = 0L
    /** Applies the icon-size preference to the desktop icons and grid cells. */
    internal fun applyDesktopIconSize() {
        val d = resources.displayMetrics.density
        val (glyphDp, cellWdp, cellHdp) = when (Prefs.desktopIconSize(this)) {
            "small" -> Triple(32, 76, 72)
            "large" -> Triple(64, 116, 112)
            else -> Triple(44, 92, 88)
        }
        desktopAdapter.bindHook = { item ->
            fun px(dp: Int) = (dp * d).toInt()
            DesktopIconSizeAction(cellWdp, d, glyphDp)(item)   // the cell's width, a square icon
            item.findViewById<TextView>(R.id.appLabel)?.maxWidth = px(cellWdp)
        }
        cellPx = (cellWdp * d).toInt() to (cellHdp * d).toInt()
        // Post: lay out once the root has been measured.
        binding.rootDesktop.post { layoutDesktopGrid(refresh = true) }
    }

    /** Fit the desktop grid to the space above the taskbar: rows follow
     * the usable height, columns follow the width. Does nothing before
     * the first layout. */
    private fun layoutDesktopGrid(refresh: Boolean = false) {
        val grid = binding.desktopGrid
        val root = binding.rootDesktop
        val (cw, ch) = cellPx
        if (ch == 0 || root.height == 0) return
        // Bottom padding clears the taskbar.
        grid.setPadding(grid.paddingLeft, grid.paddingTop, grid.paddingRight,
            WindowChrome.taskbarHeight(this))
        val usableH = root.height - grid.paddingTop - grid.paddingBottom
        val rows = (usableH / ch).coerceAtLeast(1)
        val usableW = root.width - grid.paddingLeft - grid.paddingRight
        val cols = (usableW / cw).coerceAtLeast(1)
        val wantH = grid.paddingTop + rows * ch + grid.paddingBottom
        val lm = grid.layoutManager as? GridLayoutManager
        if (!refresh && lm?.spanCount == rows &&
            grid.layoutParams.height == wantH && desktopCells == rows * cols) return
        grid.layoutParams = grid.layoutParams.apply { height = wantH }
        if (lm?.spanCount != rows) {
            grid.layoutManager = GridLayoutManager(this, rows, RecyclerView.HORIZONTAL, false)
        }
        desktopCells = rows * cols
        desktopAdapter.submit(desktopApps())
    }

    private fun enableDesktopDrag() {
        val helper = ItemTouchHelper(DesktopDragCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, this))
        helper.attachToRecyclerView(binding.desktopGrid)
        // A press that moves past the touch slop drags too, without waiting for the long press.
        binding.desktopGrid.addOnItemTouchListener(DesktopDragTouchListener(this,
            ViewConfiguration.get(this).scaledTouchSlop, helper))
    }

    /** True shortly after an icon hold, or while one is held: the
     * adapter's onClick then opens nothing. */
    private fun afterIconHold(): Boolean =
        SystemClock.uptimeMillis() - iconHeldAt < 400 || iconHeldAt == Long.MAX_VALUE

    private fun enableDesktopMenu() {
        val grid = binding.desktopGrid
        // Presses on the grid feed a gesture detector that opens the
        // desktop context menu.
        val detector = GestureDetector(this, DesktopPressListener(grid, this))
        grid.setOnTouchListener { _, ev -> detector.onTouchEvent(ev); false }
        grid.setOnContextClickListener { showDesktopMenu(it, pointerX, pointerY); true }
        // Empty space around the grid belongs to the wallpaper root too.
        binding.rootDesktop.setOnLongClickListener {
            showDesktopMenu(it, pointerX, pointerY); true
        }
        binding.rootDesktop.setOnContextClickListener {
            showDesktopMenu(it, pointerX, pointerY); true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pointerX = ev.x; pointerY = ev.y
        // A tap outside the start menu and the taskbar closes the menu. The
        // tap does NOT fall through to what lies under it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && startShown &&
            !isUnder(binding.startMenu.root, ev) && !isUnder(binding.taskbar.root, ev)) {
            swallowTouch = true
            toggleStartMenu(false)
        }
        // A press that closes an open popup menu is swallowed as well.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && OsMenu.closeOnPress(ev)) swallowTouch = true
        if (swallowTouch) {
            if (ev.actionMasked == MotionEvent.ACTION_UP ||
                ev.actionMasked == MotionEvent.ACTION_CANCEL) swallowTouch = false
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isUnder(v: View, ev: MotionEvent): Boolean {
        if (v.visibility != View.VISIBLE) return false
        val r = Rect()
        return v.getGlobalVisibleRect(r) && r.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        pointerX = ev.x; pointerY = ev.y // right-click: anchor at the pointer
        return super.dispatchGenericMotionEvent(ev)
    }

    /** Desktop context menu at (x,y), laid out per desktop style; without
     * a position it opens near the top middle of the desktop. */
    internal fun showDesktopMenu(anchor: View, x: Float, y: Float) {
        toggleStartMenu(false)
        val mx = if (x > 0 || y > 0) x.toInt() else binding.rootDesktop.width / 2
        val my = if (x > 0 || y > 0) y.toInt() else binding.rootDesktop.height / 3
        val style = Prefs.desktopStyle(this)
        val refresh = { refreshDesktop(); shownWallpaper = null; applyWallpaper() }
        val paste = { lifecycleScope.launch {
            withContext(Dispatchers.IO) { pasteDesktopFiles(this@MainActivity) }
            refreshDesktopFiles()
        }; Unit }
        val display = {
            runCatching { startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; Unit
        }
        val terminalHere = { desktopDir.mkdirs(); Taskbar.openTerminal(this, desktopDir); Unit }
        val hasClip = FileManagerActivity.hasClip
        val entries: List<OsMenu.Entry> = when (style) {
            "mac" -> buildList {
                add(OsMenu.Item("New Folder") { newDesktopFolder() })
                if (hasClip) add(OsMenu.Item("Paste Item") { paste() })
                add(OsMenu.Sep)
                add(OsMenu.Item("Change Wallpaper…") { Taskbar.openSettings(this@MainActivity) })
                add(OsMenu.Sep); add(OsMenu.Item("Clean Up") { refresh() })
                add(OsMenu.Sub("Icon Size", sizeMenuItems("Small", "Medium", "Large")))
            }
            "ubuntu" -> buildList {
                add(OsMenu.Item("New Folder…") { newDesktopFolder() })
                if (hasClip) add(OsMenu.Item("Paste") { paste() })
                add(OsMenu.Sep)
                add(OsMenu.Item("Arrange Icons") { refresh() })
                add(OsMenu.Sub("Icon Size", sizeMenuItems("Small", "Standard", "Large")))
                add(OsMenu.Sep)
                add(OsMenu.Item("Show Desktop in Files") { Taskbar.openFiles(this@MainActivity, desktopDir) })
                add(OsMenu.Item("Open in Terminal") { terminalHere() })
                add(OsMenu.Sep)
                add(OsMenu.Item("Change Background…") { Taskbar.openSettings(this@MainActivity) })
                add(OsMenu.Item("Display Settings") { display() })
            }
            else -> buildList {
                add(OsMenu.Sub("View", sizeMenuItems("Small icons", "Medium icons", "Large icons")))
                add(OsMenu.Item("Refresh") { refresh() })
                add(OsMenu.Sep)
                if (hasClip) add(OsMenu.Item("Paste") { paste() })
                add(OsMenu.Sub("New", listOf(OsMenu.Item("Folder") { newDesktopFolder() })))
                add(OsMenu.Sep)
                add(OsMenu.Item("Display settings") { display() })
                add(OsMenu.Item("Personalize") { Taskbar.openSettings(this@MainActivity) })
                add(OsMenu.Sep); add(OsMenu.Item("Open in Terminal") { terminalHere() })
            }
        }
        OsMenu.show(binding.rootDesktop, mx, my, entries)
    }

    private fun sizeMenuItems(s: String, m: String, l: String): List<OsMenu.Item> =
        listOf("large" to l, "medium" to m, "small" to s).map { (key, label) ->
            OsMenu.Item(label, key == Prefs.desktopIconSize(this)) {
                Prefs.setDesktopIconSize(this, key)
                applyDesktopIconSize()
            }
        }

    internal val desktopDir: File
        get() = File(Environment.getExternalStorageDirectory(), "Desktop")

    private fun newDesktopFolder() {
        desktopDir.mkdirs()
        var f = File(desktopDir, "New folder"); var n = 2
        while (f.exists()) { f = File(desktopDir, "New folder ($n)"); n++ }
        if (!f.mkdirs()) Toast.makeText(this, "Can't create folder (allow file access in File Explorer)",
            Toast.LENGTH_SHORT).show()
        refreshDesktopFiles()
    }

    private fun enableImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= 28) {
            // Lay out into the display cutout: ALWAYS from API 30, else SHORT_EDGES.
            val mode = if (Build.VERSION.SDK_INT >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            if (window.attributes.layoutInDisplayCutoutMode != mode) {
                window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = mode }
            }
        }
        applySystemBars()
    }

    private var scaleAtCreate = 100

    /** Offered after repeated failed starts; the user may open normally or
     * reset temporary data. */
    private fun showSafeModeDialog() {
        AlertDialog.Builder(this)
            .setTitle("Safe mode")
            .setMessage("Brain Desktop failed to start several times. The cache was cleared.")
            .setPositiveButton("Open normally", null)
            .setNegativeButton("Reset temporary data") { _, _ ->
                CrashReporter.resetTemporaryData(this)
                recreate()
            }
            .show()
    }

    private fun applyOrientation() {
        if (external) return                   // the secondary display keeps its own geometry
        val o = Prefs.screenOrientation(this)
        // Only re-apply when the value actually changes.
        if (appliedOrientation == null || o != appliedOrientation) {
            requestedOrientation = o
            appliedOrientation = o
        }
        TaskbarService.instance?.applyOrientation()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enableImmersive()
            ClipHistory.grab(this)             // pull the clipboard whenever focus returns
        }
    }

    /** Asks once per process to turn the taskbar service back on when it
     * is expected to run but is not enabled. */
    private fun askServiceBackOn() {
        if (serviceAsked) return
        val mine = ComponentName(this, TaskbarService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        if (enabled.split(':').any { it == mine }) return
        serviceAsked = true
        PermissionPrompt.askAccessibility(this, getString(R.string.taskbar_service_off), onCancel = ResumeTaskbarReset(this))
    }

    private var dockWarnMuted: Boolean
        get() = Prefs.dockWarnMuted(this)
        set(v) = Prefs.setDockWarnMuted(this, v)

    /** Warns once per process while Brain Dock runs alongside, unless muted. */
    private fun warnBrainDock() {
        val pkg = runningBrainDock()
        if (pkg == null) {
            dockWarnMuted = false       // gone: a later return is a fresh case
            return
        }
        if (dockWarned || dockWarnMuted) return
        dockWarned = true
        AlertDialog.Builder(this)
            .setTitle("Brain Dock is on")
            .setMessage("Brain Desktop and Brain Dock can't run normally together: both draw a taskbar and control rotation and windows. Use one of them. To keep using Brain Desktop, turn off Brain Dock in its app (Turn off Dock) or Force stop it in App info.")
            .setPositiveButton("Turn off Brain Dock") { _, _ ->
                runCatching {
                    FreeformLauncher.launchIntent(this,
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", pkg, null)),
                        WindowChrome.defaultBounds(this, WindowChrome.Kind.SETTINGS))
                }
            }
            .setNegativeButton("Keep using", null)
            .setNeutralButton("Don't show again") { _, _ -> dockWarnMuted = true }
            .show()
    }

    /** Package of a running Brain Dock: from the windows the running
     * TaskbarService sees, else from the enabled accessibility services. */
    private fun runningBrainDock(): String? {
        TaskbarService.instance?.let { svc ->
            return svc.windowPackages().firstOrNull { it in BRAIN_DOCK_PACKAGES }
        }
        val enabled = Settings.Secure.getString(contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        return enabled.split(':').map { it.substringBefore('/') }
            .firstOrNull { it in BRAIN_DOCK_PACKAGES }
    }

    override fun onResume() {
        super.onResume()
        if (Prefs.scale(this) != scaleAtCreate) { recreate(); return }
        if (!external) ShutDown.clear(this)
        if (!external) ShutDown.autoBars(this, true)
        applyOrientation()
        Taskbar.refreshAlignment()
        // Re-enable the taskbar service when it should always run; ask the
        // user if that fails.
        if (!external && Prefs.taskbarAlways(this) && !TaskbarService.enable(this)) askServiceBackOn()
        if (!external) warnBrainDock()
        // The in-window taskbar hides while the service draws its own.
        binding.taskbar.root.visibility =
            if (!external && TaskbarService.running && Prefs.taskbarAlways(this)) View.GONE else View.VISIBLE
        if (!external) ExternalDisplay.sync(this)
        applyStyleHome()
        applyWallpaper()
        enableImmersive()
        refreshDesktop(force = false)
    }

    internal fun showAppMenu(app: AppInfo, anchor: View) {
        val f = fileOrNull(app)
        when {
            app.builtin == "trash" -> StartMenu.showMenu(
                this, app.label, listOf("Open", "Empty Recycle Bin"), anchor
            ) { which ->
                if (which == 0) openApp(app)
                else FileManagerActivity.confirmEmptyTrash(this) { refreshDesktopFiles() }
            }
            f != null -> StartMenu.showMenu(
                this, f.name, listOf("Open", "", "Copy", "Rename", "Delete"), anchor
            ) { which ->
                when (which) {
                    0 -> openApp(app)
                    1, 2 -> FileManagerActivity.setClip(listOf(f), which == 1)
                    3 -> renameDesktopFile(f)
                    4 -> {
                        if (!FileManagerActivity.trash(f)) Toast.makeText(
                            this, "Can't delete ${f.name}", Toast.LENGTH_SHORT
                        ).show()
                        refreshDesktopFiles()
                    }
                }
            }
            else -> StartMenu.appMenu(this, app, anchor, StartMenuCloser(this))
        }
    }

    /** Items with builtin "file" name a real file on disk; null otherwise. */
    private fun fileOrNull(app: AppInfo): File? =
        if (app.builtin == "file") File(app.packageName.removePrefix(FILE_PREFIX)) else null

    private fun renameDesktopFile(f: File) {
        val edit = EditText(this).apply {
            setText(f.name); setSingleLine()
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        AlertDialog.Builder(this)
            .setTitle("Rename")
            .setView(edit)
            .setPositiveButton("Rename") { _, _ ->
                val name = edit.text.toString().trim()
                if (name.isEmpty() || name == f.name) return@setPositiveButton
                val to = File(f.parentFile, name)
                // Pins key on path: migrate before the list refresh looks
                // the old key up.
                val oldKey = "$FILE_PREFIX${f.absolutePath}"
                if (to.exists() || !f.renameTo(to)) {
                    Toast.makeText(this, "Can't rename to \"$name\"", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Prefs.desktopApps(this)?.let { apps ->
                    Prefs.setDesktopApps(this, apps.map { if (it == oldKey) "$FILE_PREFIX${to.absolutePath}" else it })
                }
                refreshDesktopFiles()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openApp(app: AppInfo) {
        val f = fileOrNull(app)
        when {
            app.builtin == "trash" -> Taskbar.openFiles(this, FileManagerActivity.trashDir())
            f != null && f.isDirectory -> Taskbar.openFiles(this, f)
            f != null -> FileManagerActivity.openFile(this, f)
            else -> Taskbar.open(this, app)
        }
    }

    private var shownWallpaper: String? = null

    private fun applyWallpaper() {
        val s = Prefs.wallpaper(this)
        if (s == shownWallpaper) return
        shownWallpaper = s
        if (s.isEmpty()) {
            binding.wallpaperImage.setImageDrawable(null)
            binding.wallpaperImage.visibility = View.GONE
            return
        }
        // Decode off the main thread, sized for the display.
        val metrics = resources.displayMetrics
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { decodeWallpaperBitmap(this@MainActivity, s, metrics) }
            if (bmp != null) {
                binding.wallpaperImage.setImageBitmap(bmp)
                binding.wallpaperImage.visibility = View.VISIBLE
            } else {
                shownWallpaper = null
                binding.wallpaperImage.visibility = View.GONE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!external) Taskbar.homeVisible = true
        taskbar.attach()
        handleAction(intent)
        if (!external) TaskbarService.instance?.refreshWindow()
    }

    override fun onStop() {
        super.onStop()
        if (!external) Taskbar.homeVisible = false
        taskbar.detach()
        toggleStartMenu(false) // don't leave an open menu hovering over another app
        commView?.setVisible(false) // and the communicator window
        if (!external) TaskbarService.instance?.refreshWindow()
    }

    override fun onDestroy() {
        Prefs.prefs(this).unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
        if (!external) TaskbarService.instance?.applyOrientation()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isComm && commView?.root?.visibility == View.VISIBLE && commView!!.onKey(event)) return true

        // Win alone toggles the start menu, on RELEASE; any other key
        // pressed in between cancels the toggle.
        if (event.keyCode == KeyEvent.KEYCODE_META_LEFT ||
            event.keyCode == KeyEvent.KEYCODE_META_RIGHT) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.repeatCount == 0) metaAlone = true
            } else if (metaAlone) {
                metaAlone = false
                toggleStartMenu(!startShown)
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN) metaAlone = false

        // Custom shortcuts fire on the first ACTION_DOWN; the matching
        // ACTION_UP is swallowed.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == shortcutKey) {
            shortcutKey = -1
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            Shortcuts.find(this, event, false)?.let {
                if (event.repeatCount == 0) Shortcuts.run(this, it, null) { toggleStartMenu(!startShown) }
                shortcutKey = event.keyCode
                return true
            }
        }
        // Win+E file explorer.
        if (Taskbar.winE(this, event)) return true
        // Win+V clipboard history.
        if (Taskbar.winV(this, event)) return true
        // Win+Tab window switcher.
        if (Taskbar.winTab(this, event)) return true
        // Win+L locks the screen through the accessibility service (API 28+).
        if (event.keyCode == KeyEvent.KEYCODE_L && event.isMetaPressed && Build.VERSION.SDK_INT >= 28) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                TaskbarService.instance?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAction(intent)
    }

    private val startShown get() = binding.startMenu.root.visibility == View.VISIBLE && !startClosing

    /** Runs the start-menu and permission actions sent to Home. */
    private fun handleAction(intent: Intent?) {
        if (intent == null) return
        when (intent.action ?: return) {
            ACTION_TOGGLE_START -> toggleStartMenu(!startShown)
            Intent.ACTION_ALL_APPS -> toggleStartMenu(!startShown)
            ACTION_SEARCH -> toggleStartMenu(true)
            ACTION_REQUEST_PERMS -> {
                if (intent.getStringExtra("kind") == "") {
                    if (Build.VERSION.SDK_INT >= 31)
                        PermissionPrompt.confirm(this, PermissionPrompt.BT) {
                            requestPermissions(arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT), 1)
                        }
                } else {
                    PermissionPrompt.confirm(this, PermissionPrompt.WIFI) {
                        requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION), 1)
                    }
                }
            }
            else -> return
        }
        // One-shot: never replay the intent action on a later re-creation.
        intent.action = Intent.ACTION_MAIN
    }

    // Close popups and the start menu on back-press, never finish home.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (OsMenu.dismissAll()) return            // an open desktop/icon popup
        if (isComm) commView?.home() else if (startShown) toggleStartMenu(false)
    }

    /** True while the start menu's close animation runs. */
    internal var startClosing = false

    internal fun toggleStartMenu(show: Boolean) {
        if (isComm) { if (show) getComm().home(); return }
        // The taskbar service may show the start menu over other windows itself.
        if (show && !external && TaskbarService.instance?.toggleStartOverWindows() == true) return
        if (!show) overlayStart?.hide()
        // Without the accessibility service, the menu lives on an overlay
        // window; overlay consent is asked once.
        if (show && !external && TaskbarService.instance == null) {
            if (Settings.canDrawOverlays(this)) {
                startOverlay().toggle()
                return
            }
            askOverlayOnce()
        }
        val startMenu = binding.startMenu.root
        if (!show) {
            if (startShown) {
                startClosing = true
                StartMenu.animateOut(startMenu) {
                    if (startClosing) {
                        startMenu.visibility = View.GONE
                        startClosing = false
                    }
                }
            }
            return
        }
        if (startMenu.visibility == View.VISIBLE) {
            if (startClosing) { startClosing = false; StartMenu.animateIn(startMenu, false) }
            binding.startMenu.searchInput.requestFocus()   // raise existing
            return
        }
        startMenu.visibility = View.VISIBLE
        StartMenu.animateIn(startMenu)
        refreshDesktop(force = false)
        StartMenu.bindPower(this, binding.startMenu.powerButton) { toggleStartMenu(false) }
        // mac/ubuntu menus show no promo.
        StartMenu.bindPromo(this, binding.startMenu, Prefs.desktopStyle(this) !in setOf("mac", "ubuntu")) { toggleStartMenu(false) }
        // Cap the card to the space above the taskbar.
        StartMenu.fit(
            binding.startMenu.root, binding.startMenu.appList, binding.root.width,
            binding.root.height - (60 * resources.displayMetrics.density).toInt(),
            Prefs.desktopStyle(this) in setOf("mac", "ubuntu"))
        // Apply taskbar alignment: the menu sits above the start button's
        // side of the taskbar.
        val center = Prefs.taskbarCenter(this)
        (binding.startMenu.root.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = (if (center) Gravity.CENTER_HORIZONTAL else Gravity.START) or Gravity.BOTTOM
            marginStart = if (center) 0 else (12 * resources.displayMetrics.density).toInt()
        }.also { binding.startMenu.root.layoutParams = it }
        binding.startMenu.searchInput.setText("")
        binding.startMenu.searchInput.requestFocus()
    }

    /** Lazy overlay StartMenu, themed from the application context with
     * the current configuration. */
    private fun startOverlay(): StartMenu {
        overlayStart?.let { return it }
        val m = StartMenu(ContextThemeWrapper(applicationContext.createConfigurationContext(resources.configuration),
            R.style.Theme_BrainDesktop), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        ) { WindowChrome.taskbarHeight(this) }
        overlayStart = m
        return m
    }

    /** Opens the overlay-permission screen at most once, ever. */
    private fun askOverlayOnce() {
        val prefs = Prefs.prefs(this)
        if (prefs.getBoolean("start_overlay_asked", false)) return
        prefs.edit().putBoolean("start_overlay_asked", true).apply()
        PermissionPrompt.ask(this, PermissionPrompt.OVERLAY,
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    companion object {
        private const val TRASH_KEY = "builtin.trash"
        private const val FILE_PREFIX = "file:"

        const val ACTION_TOGGLE_START = "com.elvinor.braindesktop.TOGGLE_START"
        const val ACTION_SEARCH = "com.elvinor.braindesktop.SEARCH"
        const val ACTION_REQUEST_PERMS = "com.elvinor.braindesktop.REQUEST_PERMS"
        internal var cachedApps: List<AppInfo>? = null

        private var updateChecked = false
        private var serviceAsked = false
        private var dockWarned = false

        private var live: WeakReference<MainActivity>? = null

        private val BRAIN_DOCK_PACKAGES =
            listOf("com.elvinor.winflow", "com.elvinor.braindock")

        private val BRAIN_PACKAGES =
            listOf("id.elvinor.", "com.elvinor.", "com.braincad.")

        private val LEGACY_PINS =
            listOf("com.elvinor.brainbrowser", "com.android.chrome", "com.android.settings")

        /** True while the real Home activity is alive. */
        val homeAlive: Boolean get() = live?.get()?.let {
            !it.isFinishing && !it.isDestroyed
        } ?: false

        /** Reloads the apps of a live Home. */
        fun iconsChanged() {
            val activity = live?.get() ?: return
            activity.runOnUiThread {
                if (!activity.isDestroyed) activity.refreshDesktop()
            }
        }

        /** Re-reads the desktop items of a live Home. */
        fun refreshDesktopFiles() {
            val activity = live?.get() ?: return
            activity.runOnUiThread {
                if (!activity.isDestroyed) activity.desktopAdapter.submit(activity.desktopApps())
            }
        }

        /** Pin test: saved keys, else what a live Home shows; false when
         * neither exists. */
        fun onDesktop(c: Context, app: AppInfo): Boolean {
            val keys = Prefs.desktopApps(c)
                ?: live?.get()?.desktopApps()?.map { it.packageName }
                ?: return false
            return app.packageName in keys
        }

        /** Pin toggle: removing leaves a blank slot, adding takes the first
         * blank slot or appends. */
        fun toggleDesktop(c: Context, app: AppInfo) {
            val saved = Prefs.desktopApps(c)
            if (saved == null && cachedApps == null) return // no home, no grid
            val current = saved ?: live?.get()?.desktopApps()?.map { it.packageName } ?: emptyList()
            val blank = current.indexOf("") // a freed cell: reuse the slot, don't compact
            val next = when {
                app.packageName in current ->
                    current.map { if (it == app.packageName) "" else it }
                blank >= 0 -> current.toMutableList().also { it[blank] = app.packageName }
                else -> current + app.packageName
            }
            Prefs.setDesktopApps(c, next)
            live?.get()?.refreshDesktop()
        }

        fun showDesktop(c: Context) {
            c.startActivity(Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
    }
}
