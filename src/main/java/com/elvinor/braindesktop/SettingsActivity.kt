/*
 * The Settings window. The sidebar switches between three pages built in code from item_set_row
 * rows: System (Win key service and shortcuts, windows, orientation, external display, clipboard
 * history, terminal shell), Personalization (wallpaper, desktop style, start button, taskbar,
 * scale, key sounds) and About. Each row writes its Prefs setting and tells the taskbar to redraw
 * through Taskbar.refresh*; the desktop follows the preferences it listens to. The search field
 * shows, across all pages, only the rows whose text matches. The companion holds what the
 * shortcut dialog's listeners call back into.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.elvinor.braindesktop.databinding.ActivitySettingsBinding
import com.elvinor.braindesktop.databinding.ItemSetRowBinding
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The three pages are built once in onCreate; only the shortcut rows and the wallpaper tiles are
 * rebuilt in place later. Helper objects made here, such as KeySoundPicker, ResetAlwaysSwitch and
 * the key sound change handlers, are handed this activity, and its non-private members are the
 * state they can reach.
 */
class SettingsActivity : ScaledActivity() {

    /**
     * Set in onCreate before any builder runs; pages, showPage and search all read it, so none of
     * them may run earlier.
     */
    private lateinit var binding: ActivitySettingsBinding
    /** Every row with its lower-case text, for the search field. */
    private val rows = mutableListOf<Pair<View, String>>()
    /** The page shown while the search is empty: 0 System, 1 Personalization, 2 About. */
    private var page = 0
    /**
     * Created in buildSystem right after the "Keyboard shortcuts" row, so every shortcut row that
     * showShortcuts adds lands under that row.
     */
    private lateinit var shortcutBox: LinearLayout
    /**
     * Created in buildPersonalize before fillWallpapers first runs; fillWallpapers empties and
     * refills it whenever the desktop style changes.
     */
    private lateinit var wallpaperTiles: LinearLayout
    /**
     * The large preview above the tiles; markWallpaper reloads it for every selection, including a
     * picked file that matches no tile.
     */
    private lateinit var wallpaperPreview: ImageView
    /** Each wallpaper tile's id with its selection mark. */
    private var wallpaperMarks = listOf<Pair<String, (Boolean) -> Unit>>()

    /**
     * A default Config until onCreate loads the stored one, before the pages are built. The key
     * sound handlers get this object when they are built, so they share one instance; assigning a
     * new Config later would leave them holding the old one.
     */
    var keyCfg = KeySound.Config()
    /**
     * One entry per KeySound.SLOTS item, all null until buildKeySounds fills them, which is why
     * slotMenu updates them with a safe call.
     */
    val keySlotBtns = arrayOfNulls<Button>(KeySound.SLOTS.size)
    /**
     * Its label is the chosen icon's name followed by a down arrow; startIconMenu rewrites it in
     * the same format after a built-in icon is chosen.
     */
    var startIconBtn: Button? = null
    /**
     * Unlike the other switches, the "Taskbar over apps" switch is kept in a field;
     * ResetAlwaysSwitch, the prompt's cancel action, is given this activity.
     */
    var alwaysSw: SwitchCompat? = null
    /**
     * Lazy, so the color is read on first use rather than while the activity is being constructed;
     * it tints wallpaper check marks and selection rings.
     */
    val accent by lazy { ContextCompat.getColor(this, R.color.bd_set_accent) }
    val ink by lazy { ContextCompat.getColor(this, R.color.bd_text) }

    /**
     * Registered during construction, as the result API requires registration before the activity
     * starts. A cancelled picker returns null and nothing changes; otherwise applyStartIcon runs
     * as a coroutine in lifecycleScope.
     */
    val pickStartIcon: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) lifecycleScope.launch { applyStartIcon(this@SettingsActivity, uri) }
        }
    /**
     * A cancelled picker gives null and the stored wallpaper stays as it was.
     */
    val pickWallpaper: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            // Kept readable across restarts, so the desktop can decode it later.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // The content URI string goes down the same path as a built-in tile id, so the stored
            // wallpaper is either a built-in id or a URI.
            setWallpaper(uri.toString())
        }
    /** The key slot a picked sound file goes to. */
    private var soundSlot = 0
    /**
     * Reads soundSlot when the result comes back; slotMenu sets it just before launching, so the
     * file goes to the slot whose menu opened the picker.
     */
    private val pickKeySound = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { KeySoundPicker(this@SettingsActivity, soundSlot, uri).pick() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowChrome.bindTitleBar(this, binding.root, "Settings")
        // Loaded before the pages are built, because buildKeySounds, at the end of
        // buildPersonalize, reads this config for slot labels and slider positions.
        keyCfg = KeySound.config(this)
        // Every builder appends its rows to rows, so the search field covers all three pages.
        buildSystem(binding.pageSystem)
        buildPersonalize(binding.pagePersonalize)
        buildAbout(binding.pageAbout)
        binding.navSystem.setOnClickListener { showPage(0) }
        binding.navPersonalize.setOnClickListener { showPage(1) }
        binding.navAbout.setOnClickListener { showPage(2) }
        // Attached after the pages exist, so every row is already in rows when the first search
        // runs.
        binding.settingsSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty())
        })
        // A scale change recreates the window; it comes back on the same page.
        showPage(savedInstanceState?.getInt(PAGE) ?: 0)
    }

    /** Back from "Modify system settings", a rotation lock that waited for the grant is pinned. */
    override fun onResume() {
        // The check runs on every resume, not only after the grant screen; with the lock off
        // nothing is pinned.
        super.onResume()
        if (Prefs.rotationLock(this)) Prefs.pinSystemRotation(this)
    }

    /**
     * The page index is stored under PAGE and read back in onCreate after a recreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(PAGE, page)
    }

    /**
     * The list order is the page number: 0 System, 1 Personalization, 2 About, matching the navs
     * list in showPage.
     */
    private fun pages() = listOf(binding.pageSystem, binding.pagePersonalize, binding.pageAbout)

    /**
     * p must be 0, 1 or 2, since navs[p] is indexed directly. Every row is made visible again,
     * which undoes whatever search hid.
     */
    private fun showPage(p: Int) {
        page = p
        val navs = listOf(binding.navSystem, binding.navPersonalize, binding.navAbout)
        pages().forEachIndexed { i, v -> v.visibility = if (i == p) View.VISIBLE else View.GONE }
        navs.forEachIndexed { i, v -> v.isSelected = i == p }
        binding.contentTitle.text = navs[p].text
        rows.forEach { it.first.visibility = View.VISIBLE }
        // Clearing fires the watcher, which calls search with an empty string and so showPage once
        // more; the text is empty by then, so that second call skips this line and the loop stops
        // after one extra pass.
        if (binding.settingsSearch.text.isNotEmpty()) binding.settingsSearch.text.clear()
    }

    /** Shows the rows of every page that contain the text; an empty text goes back to the page. */
    private fun search(q: String) {
        // For example, "  Taskbar " becomes "taskbar" and matches every row whose stored text
        // contains it.
        val t = q.trim().lowercase()
        // page itself is never changed while searching, so clearing the field returns to the page
        // that was open.
        if (t.isEmpty()) return showPage(page)
        // All pages are shown so matching rows on hidden pages appear; rows that don't match are
        // hidden one by one instead.
        pages().forEach { it.visibility = View.VISIBLE }
        binding.contentTitle.text = "Search results"
        rows.forEach { (v, text) -> v.visibility = if (t in text) View.VISIBLE else View.GONE }
    }

    /**
     * Truncates; at density 2.625, dp(6) is 15.75 and becomes 15.
     */
    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---------- row builders ----------

    private fun header(parent: LinearLayout, title: String) {
        // Headers go into rows as well, so a section title is searchable, but a match shows only
        // the header, not the rows under it.
        val v = TextView(this, null, 0, R.style.BdSectionHeader).apply { text = title }
        parent.addView(v)
        rows += v to title.lowercase()
    }

    /**
     * An icon of 0 means no icon; the icon is made INVISIBLE rather than GONE, so it still takes
     * its space and the titles stay aligned.
     */
    private fun row(parent: LinearLayout, icon: Int, title: String, desc: String = ""): ItemSetRowBinding {
        val r = ItemSetRowBinding.inflate(layoutInflater, parent, false)
        if (icon != 0) r.rowIcon.setImageResource(icon) else r.rowIcon.visibility = View.INVISIBLE
        r.rowTitle.text = title
        r.rowDesc.text = desc
        if (desc.isEmpty()) r.rowDesc.visibility = View.GONE
        parent.addView(r.root)
        // The search text is title and description in lower case; the description is included even
        // when it is hidden.
        rows += r.root to "$title $desc".lowercase()
        return r
    }

    private fun button(label: String, click: (View) -> Unit) = Button(this).apply {
        text = label
        // Keeps the label's own casing instead of the theme's upper case.
        isAllCaps = false
        setOnClickListener(click)
    }

    private fun switch(on: Boolean, set: (Boolean) -> Unit) = SwitchCompat(this).apply {
        isChecked = on
        // The listener is set after isChecked, so the starting value doesn't call set and nothing
        // is written while the page is built.
        setOnCheckedChangeListener { _, v -> set(v) }
    }

    private fun toggle(parent: LinearLayout, icon: Int, title: String, desc: String, on: Boolean,
                       set: (Boolean) -> Unit): SwitchCompat {
        val sw = switch(on, set)
        row(parent, icon, title, desc).rowTrailing.addView(sw)
        return sw
    }

    /** A row of tiles, one per option; the chosen one is tinted. */
    private fun choice(parent: LinearLayout, icon: Int, title: String, options: List<Pair<String, String>>,
                       current: String, pick: (String) -> Unit) {
        // The option labels become the description, so a search can find a row by an option name,
        // but the description is hidden right after.
        val r = row(parent, icon, title, options.joinToString(" ") { it.second })
        r.rowDesc.visibility = View.GONE
        val strip = LinearLayout(this)
        val marks = options.map { (key, label) ->
            val tile = LinearLayout(this).apply { setPadding(dp(12), dp(6), dp(12), dp(6)) }
            val text = TextView(this).apply { this.text = label }
            tile.addView(text)
            strip.addView(tile, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
            // Each tile keeps its key and its tint so a click can re-mark every tile in the strip.
            Triple(key, tile, TileSelectionTint(tile, this, text))
        }
        marks.forEach { (key, tile, mark) ->
            mark(key == current)
            tile.setOnClickListener {
                // Every tile is re-marked, so only tiles with the clicked key stay tinted before
                // the setting is stored.
                marks.forEach { (k, _, m) -> m(k == key) }
                pick(key)
            }
        }
        r.rowExtra.addView(HorizontalScrollView(this).apply { addView(strip) })
    }

    /** A seek bar row; the value label sits at the row's end. */
    private fun slider(parent: LinearLayout, icon: Int, title: String, max: Int, at: Int,
                       listen: (TextView, SeekBar) -> SeekBar.OnSeekBarChangeListener) {
        // The seek bar's range is 0 to max; callers shift their values so that progress 0 stands
        // for their minimum.
        val r = row(parent, icon, title)
        val value = TextView(this).apply { setTextColor(ink) }
        val bar = SeekBar(this).apply { this.max = max }
        r.rowExtra.addView(bar)
        r.rowTrailing.addView(value)
        val l = listen(value, bar)
        // The listener is attached before progress is set.
        bar.setOnSeekBarChangeListener(l)
        bar.progress = at
        // Setting progress notifies the listener only when the value changes from 0, so the label
        // is filled here explicitly; with onRelease this writes nothing, because saving happens
        // only when a drag ends.
        l.onProgressChanged(bar, at, false)
    }

    /** Shows min + progress with its unit, and hands the value on when the drag ends. */
    private fun onRelease(value: TextView, min: Int, unit: String, done: (Int) -> Unit) =
        object : SeekBar.OnSeekBarChangeListener {
            // The label adds the minimum back: for the Loudest slider, min 10 and progress 35 show
            // "45 %".
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { value.text = "${p + min} $unit" }
            override fun onStartTrackingTouch(s: SeekBar) {}
            // Only the end of a drag passes the value on, again as progress plus the minimum, so
            // with min 10, progress 35 hands 45 to done.
            override fun onStopTrackingTouch(s: SeekBar) = done(s.progress + min)
        }

    // ---------- System ----------

    private fun buildSystem(p: LinearLayout) {
        header(p, "Keyboard")
        val win = row(p, R.drawable.ic_set_keyboard, "Win key and shortcuts in every app",
            getString(R.string.keys_service_desc))
        // The button is added only if the service was off when the page was built; it stays until
        // the page is built again.
        if (!winKeyOn()) win.rowTrailing.addView(button("Turn on") {
            PermissionPrompt.askAccessibility(this, getString(R.string.keys_service_desc), d = PermissionPrompt.WINKEY)
        })
        // Adding passes a null index, so editShortcut starts from a blank item and the saved
        // shortcut is appended.
        row(p, 0, "Keyboard shortcuts", "Open an app, a file, a web page or a desktop action with keys")
            .rowTrailing.addView(button("Add shortcut") { editShortcut(null) })
        shortcutBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        p.addView(shortcutBox)
        // Fills shortcutBox from the stored list; it runs again after each save or delete.
        showShortcuts()
        // The setting is always stored; the running taskbar service, if there is one, applies it
        // at once.
        toggle(p, 0, "On-screen keyboard", "Show the on-screen keyboard while a hardware keyboard is in use",
            Prefs.onScreenKeyboard(this)) { Prefs.setOnScreenKeyboard(this, it); TaskbarService.instance?.applyKeyboard() }

        header(p, "Windows")
        toggle(p, R.drawable.ic_set_display, "Apps in windows", "Open apps in resizable windows",
            Prefs.freeformWindows(this)) { Prefs.setFreeformWindows(this, it) }
        toggle(p, 0, "Open maximized", "Apps and files open filling the screen",
            Prefs.openMaximized(this)) { Prefs.setOpenMaximized(this, it) }
        toggle(p, 0, "Taskbar and app bar only on the desktop",
            "Turn the taskbar over apps and the app bar off when you leave Brain Desktop",
            Prefs.autoBars(this)) { Prefs.setAutoBars(this, it) }
        toggle(p, R.drawable.ic_set_statusbar, "Status bar", "Show Android's status bar",
            Prefs.showStatusBar(this)) { Prefs.setShowStatusBar(this, it); applySystemBars() }
        toggle(p, R.drawable.ic_set_nav, "Hide the navigation bar", "Swipe up from the bottom edge to show it",
            Prefs.hideNav(this)) { Prefs.setHideNav(this, it); applySystemBars() }

        header(p, "Orientation")
        // The new choice applies to this window at once through requestedOrientation, and to the
        // taskbar service if it is running.
        choice(p, R.drawable.ic_set_rotate, "Screen orientation", ORIENTATIONS, Prefs.orientation(this)) {
            Prefs.setOrientation(this, it)
            requestedOrientation = Prefs.screenOrientation(this)
            TaskbarService.instance?.applyOrientation()
        }
        toggle(p, R.drawable.ic_set_lock, "Rotation lock", "Keep every app in the current orientation",
            Prefs.rotationLock(this)) {
            // The setting is stored even without permission to write system settings; onResume
            // pins the rotation once the user comes back.
            Prefs.setRotationLock(this, it)
            // The prompt opens the write-settings screen for this app's own package.
            if (it && !Settings.System.canWrite(this)) PermissionPrompt.ask(this, PermissionPrompt.ROTATION,
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")))
        }

        header(p, "External display")
        // ExternalDisplay.sync runs after the new mode is stored, so it works from the stored
        // value.
        choice(p, R.drawable.ic_set_display, "Second screen", DisplayModeOptions(), Prefs.externalDisplay(this)) {
            Prefs.setExternalDisplay(this, it)
            ExternalDisplay.sync(this)
        }

        header(p, "Clipboard history")
        val clips = ClipHistory.state(this)
        // Choice keys are strings, so the stored numbers go in with toString and come out of a
        // tile with toInt; a stored value matching no option leaves no tile tinted.
        choice(p, 0, "Keep at most", MaxItemsOptions(), clips.max.toString()) { ClipHistory.setMax(this, it.toInt()) }
        choice(p, 0, "Store up to", MaxMbOptions(), clips.mb.toString()) { ClipHistory.setMb(this, it.toInt()) }

        header(p, "Apps")
        choice(p, 0, "Terminal shell", ShellLabelOptions(ShellLabelFunction)(), Prefs.terminalBackend(this)) {
            Prefs.setTerminalBackend(this, it)
        }
        toggle(p, 0, "File Explorer shows icons", "Open folders as icons instead of details",
            Prefs.fmGrid(this)) { Prefs.setFmGrid(this, it) }
    }

    // ---------- shortcuts ----------

    /** Redraws the shortcut rows under the Add button. */
    private fun showShortcuts() {
        // The filter returns a new list, so removing from rows inside forEach is allowed; old
        // shortcut rows leave both the box and the search list before fresh ones are added.
        rows.filter(ShortcutRowFilter(shortcutBox)).forEach { shortcutBox.removeView(it.first); rows.remove(it) }
        // Each row captures its position i; editing, toggling and deleting re-read the stored list
        // and act on the item at that position.
        Shortcuts.list(this).forEachIndexed { i, it ->
            val where = if (it.everywhere) "in every app" else "while Brain Desktop is in front"
            val r = row(shortcutBox, 0, Shortcuts.title(this, it), "${Shortcuts.combo(it.key, it.mods)} · $where")
            r.root.setOnClickListener { editShortcut(i) }
            // Toggling rewrites the whole list with only item i copied; the rows aren't redrawn
            // because positions don't change.
            r.rowTrailing.addView(switch(it.enabled) { on ->
                Shortcuts.save(this, Shortcuts.list(this).mapIndexed { j, s -> if (j == i) s.copy(enabled = on) else s })
            })
            r.rowTrailing.addView(button("Delete") {
                // After a delete the positions shift: removing item 0 of three makes the old item
                // 1 the new item 0, so every row is redrawn with fresh indices.
                Shortcuts.save(this, Shortcuts.list(this).filterIndexed { j, _ -> j != i })
                showShortcuts()
            })
        }
    }

    /** The dialog that adds a shortcut, or edits the one at [index]. */
    private fun editShortcut(index: Int?) {
        // A null or out-of-range index gives a blank item whose key 0 means that no key is chosen
        // yet.
        val item = index?.let { Shortcuts.list(this).getOrNull(it) } ?: Shortcuts.Item(0, 0, "app", "", true)
        // Ref holders let the key listener, the app picker and the Save listener share and change
        // the same values.
        val keyRef = Ref.IntRef().apply { element = item.key }
        val modsRef = Ref.IntRef().apply { element = item.mods }
        // Only an app shortcut keeps its target as the chosen package; for any other action this
        // starts as null.
        val appRef = Ref.ObjectRef<String?>().apply { element = item.target.takeIf { item.action == "app" } }
        // Filled when the app list is first opened.
        val apps = mutableListOf<Pair<AppInfo?, String>>()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        val keys = TextView(this).apply {
            text = if (item.key != 0) Shortcuts.combo(item.key, item.mods) else "Press the keys"
            textSize = 16f
            setPadding(dp(8), dp(10), dp(8), dp(10))
            setBackgroundResource(R.drawable.bg_set_search)
            isFocusable = true
            isFocusableInTouchMode = true
            // Key-ups, modifier keys alone and Back return false, so Back still closes the dialog.
            // For Ctrl+Alt+T, the Ctrl and Alt presses are skipped and the T press records T with
            // both modifiers read from the event.
            setOnKeyListener { _, code, e ->
                if (e.action != KeyEvent.ACTION_DOWN || Shortcuts.isModifier(code) || code == KeyEvent.KEYCODE_BACK)
                    return@setOnKeyListener false
                keyRef.element = code
                modsRef.element = Shortcuts.mods(e)
                text = Shortcuts.combo(code, modsRef.element)
                true
            }
        }
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, ACTIONS.map { it.second })
        // A builtin shortcut is stored with action "builtin" and its own key as the target, so the
        // spinner is matched on the target.
        val action = if (item.action in TARGETED) item.action else item.target
        // An action missing from ACTIONS gives -1, which is raised to 0, "Open an app".
        spinner.setSelection(ACTIONS.indexOfFirst { it.first == action }.coerceAtLeast(0))
        val field = EditText(this).apply {
            setSingleLine()
            // Only file and web page shortcuts keep free text, so only they prefill the field.
            if (item.action == "file" || item.action == "url") setText(item.target)
        }
        // An existing app shortcut shows its title without the "Open " prefix; otherwise the
        // button asks for an app.
        val pick = button(appRef.element?.let { Shortcuts.title(this, item).removePrefix("Open ") } ?: "Choose an app") { b ->
            lifecycleScope.launch {
                // The app list loads on the IO dispatcher only on the first tap and is reused
                // after that; each entry keeps the app and its label.
                if (apps.isEmpty()) apps += withContext(Dispatchers.IO) { StartMenu.apps(this@SettingsActivity) }
                    .map { it to it.label }
                // The tapped position w indexes apps, so the package and the button label come
                // from the same entry.
                AlertDialog.Builder(this@SettingsActivity).setItems(apps.map { it.second }.toTypedArray<CharSequence>()) { _, w ->
                    appRef.element = apps[w].first?.packageName
                    (b as Button).text = apps[w].second
                }.show()
            }
        }
        // The listener gets the app button, the text field, ACTIONS and the spinner.
        spinner.onItemSelectedListener = ActionSpinnerListener(pick, field, ACTIONS, spinner)
        val group = RadioGroup(this)
        // RadioGroup.check works by view id, so each button gets a generated one.
        val everywhere = RadioButton(this).apply { id = View.generateViewId(); text = "In every app" }
        val front = RadioButton(this).apply { id = View.generateViewId(); text = "Only while Brain Desktop is in front" }
        group.addView(everywhere)
        group.addView(front)
        group.check(if (item.everywhere) everywhere.id else front.id)
        listOf(keys, spinner, pick, field, group).forEach { box.addView(it) }
        // Save starts with no listener of its own, so the dialog doesn't dismiss itself when it is
        // pressed.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (index == null) "Add a shortcut" else "Edit shortcut")
            .setView(box)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()
        // Set after show, so a refused combo keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ShortcutConfirmListener(
            field, keyRef, appRef, modsRef, group, everywhere, item, this, apps, spinner, index, dialog))
        // The key field takes focus, so the first key pressed is captured for the combo.
        keys.requestFocus()
    }

    // ---------- Personalization ----------

    private fun buildPersonalize(p: LinearLayout) {
        header(p, "Background")
        val wp = row(p, R.drawable.ic_set_wallpaper, "Wallpaper", "Pick a picture for the desktop")
        wallpaperPreview = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        wallpaperTiles = LinearLayout(this)
        wp.rowExtra.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(wallpaperPreview, LinearLayout.LayoutParams(dp(240), dp(135)))
            addView(HorizontalScrollView(this@SettingsActivity).apply { addView(wallpaperTiles) })
        })
        wp.rowTrailing.addView(button("Browse") { WallpaperPickerLauncher(this)() })
        // Needs wallpaperTiles and wallpaperPreview, which are set just above.
        fillWallpapers()
        choice(p, R.drawable.ic_set_home, "Desktop style", PlatformOptions(), Prefs.desktopStyle(this)) {
            Prefs.setDesktopStyle(this, it)
            // The taskbar redraws for the new style.
            Taskbar.refreshAlignment()
            // The built-in wallpapers follow the style.
            fillWallpapers()
        }

        header(p, "Start")
        // The button label comes from the stored icon key.
        startIconBtn = button(startIconLabel(Prefs.startIcon(this)) + "  ▾") { startIconMenu(it) }
        row(p, R.drawable.ic_bf_start, "Start button icon").rowTrailing.addView(startIconBtn)
        toggle(p, 0, getString(R.string.promo_title), "Show the row of suggested apps in Start",
            Prefs.promo(this)) { Prefs.setPromo(this, it) }

        header(p, "Taskbar")
        alwaysSw = toggle(p, R.drawable.ic_set_taskbar, "Taskbar over apps", getString(R.string.taskbar_service_desc),
            Prefs.taskbarAlways(this)) { on ->
            Prefs.setTaskbarAlways(this, on)
            // The taskbar redraws, and the running service, if any, refreshes its window.
            Taskbar.refreshAlignment()
            TaskbarService.instance?.refreshWindow()
            // The setting stays on even if the service can't be turned on; the prompt's cancel
            // action receives this activity.
            if (on && !TaskbarService.enable(this))
                PermissionPrompt.askAccessibility(this, getString(R.string.taskbar_service_off), onCancel = ResetAlwaysSwitch(this))
        }
        // Also has the running service update its window, in addition to the redraw that bar does.
        bar(p, "Hide the taskbar automatically", "It comes back when you swipe up from the bottom edge",
            Prefs.taskbarAutoHide(this)) { Prefs.setTaskbarAutoHide(this, it); TaskbarService.instance?.updateWindow() }
        bar(p, "Center the apps", "", Prefs.taskbarCenter(this)) { Prefs.setTaskbarCenter(this, it) }
        choice(p, 0, "Search", SearchLabelOptions(SearchLabelFunction)(), Prefs.taskbarSearch(this)) {
            Prefs.setTaskbarSearch(this, it)
            Taskbar.refreshAlignment()
        }
        bar(p, "Back and Home buttons", "On the taskbar over apps", Prefs.taskbarNav(this)) { Prefs.setTaskbarNav(this, it) }
        bar(p, "Battery percentage", "", Prefs.taskbarBatteryPercent(this)) { Prefs.setTaskbarBatteryPercent(this, it) }
        bar(p, "Quick settings button", "", Prefs.taskbarSettings(this)) { Prefs.setTaskbarSettings(this, it) }
        // The seek bar runs from 0 to MAX minus MIN and onRelease adds MIN back, so the value
        // stored always lies between the two bounds.
        slider(p, 0, "Taskbar height", Prefs.TASKBAR_MAX_DP - Prefs.TASKBAR_MIN_DP,
            Prefs.taskbarHeightDp(this) - Prefs.TASKBAR_MIN_DP) { value, _ ->
            onRelease(value, Prefs.TASKBAR_MIN_DP, "dp") { Prefs.setTaskbarHeightDp(this, it); Taskbar.refreshHeight() }
        }
        // The range runs from TASKBAR_MIN_OPACITY to 100.
        slider(p, 0, "Taskbar opacity", 100 - Prefs.TASKBAR_MIN_OPACITY,
            Prefs.taskbarOpacity(this) - Prefs.TASKBAR_MIN_OPACITY) { value, _ -> OpacitySeekBarListener(value, this) }

        header(p, "Display")
        // Scale runs from 70 to 175 in steps of 5, so the bar has 21 steps; 100 sits at step 6,
        // and integer division puts 102 at the same step.
        slider(p, R.drawable.ic_set_scale, "Scale", (175 - 70) / 5, (Prefs.scale(this) - 70) / 5) { value, bar ->
            ScaleSeekBarListener(value, bar, this)
        }

        buildKeySounds(p)
    }

    /** A taskbar switch: stores the setting, then the taskbar redraws. */
    private fun bar(p: LinearLayout, title: String, desc: String, on: Boolean, set: (Boolean) -> Unit) =
        toggle(p, 0, title, desc, on) { set(it); Taskbar.refreshAlignment() }

    /** Redraws the built-in wallpaper tiles of the current style and the preview. */
    private fun fillWallpapers() {
        // Old tiles are removed and wallpaperMarks replaced, so marks only ever refer to the tiles
        // shown.
        wallpaperTiles.removeAllViews()
        wallpaperMarks = Wallpaper.setFor(Prefs.desktopStyle(this)).map { (id, label) ->
            val frame = FrameLayout(this).apply { setPadding(dp(3), dp(3), dp(3), dp(3)) }
            val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            frame.addView(img, FrameLayout.LayoutParams(dp(96), dp(54)))
            val check = TextView(this).apply {
                text = "✓"
                setTextColor(Color.WHITE)
                setBackgroundColor(accent)
                setPadding(dp(4), 0, dp(4), 0)
            }
            frame.addView(check, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            val tile = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(frame)
                addView(TextView(this@SettingsActivity).apply { text = label; gravity = Gravity.CENTER })
                setOnClickListener { setWallpaper(id) }
            }
            wallpaperTiles.addView(tile, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
            // Each thumbnail loads in its own coroutine, so tiles appear first and their pictures
            // fill in later.
            lifecycleScope.launch { loadThumb(img, this@SettingsActivity, id, dp(96), dp(54)) }
            id to TileSelectionRing(frame, check, dp(6).toFloat(), this)
        }
        // A picked file's URI matches no built-in id, so no tile is marked, but the preview still
        // shows it.
        markWallpaper(Prefs.wallpaper(this))
    }

    private fun setWallpaper(id: String) {
        // Stored first, then shown, so the tiles and the preview follow the stored value.
        Prefs.setWallpaper(this, id)
        markWallpaper(id)
    }

    private fun markWallpaper(id: String) {
        wallpaperMarks.forEach { (k, mark) -> mark(k == id) }
        lifecycleScope.launch { updateWallpaperPreview(wallpaperPreview, this@SettingsActivity, id) }
    }

    /**
     * Any key other than the two named ones gets the default label.
     */
    fun startIconLabel(key: String): String = when (key) {
        "windows" -> "Windows"
        "custom" -> "Your picture"
        else -> "Brain"
    }

    private fun startIconMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // The item id is the position in START_ICONS, which the click handler reads back.
        START_ICONS.forEachIndexed { i, k -> menu.menu.add(0, i, i, startIconLabel(k)) }
        menu.setOnMenuItemClickListener {
            val key = START_ICONS[it.itemId]
            // A picture is stored only once it reads.
            if (key == "custom") StartIconPickerLauncher(this)()
            else {
                Prefs.setStartIcon(this, key)
                startIconBtn?.text = startIconLabel(key) + "  ▾"
                // The taskbar redraws with the new icon.
                Taskbar.refreshAlignment()
            }
            true
        }
        menu.show()
    }

    // ---------- key sounds ----------

    private fun buildKeySounds(p: LinearLayout) {
        header(p, "Key sounds")
        row(p, R.drawable.ic_set_keyboard, "Key click sounds",
            KeySound.stats(this)?.let { "Delay: $it" } ?: "A click for each key of a hardware keyboard")
        KeySound.SLOTS.forEachIndexed { i, (_, label) ->
            val b = button(keySlotLabel(i)) { slotMenu(i, it) }
            keySlotBtns[i] = b
            row(p, 0, label).rowTrailing.addView(b)
        }
        // Volume runs from 0 to 100 %.
        slider(p, 0, "Volume", 100, keyCfg.volume) { v, _ -> onRelease(v, 0, "%", VolumeChangeHandler(keyCfg, this)) }
        // Loudest runs from 10 to 100 %; a cap of 60 puts the bar at progress 50.
        slider(p, 0, "Loudest", 90, keyCfg.cap - 10) { v, _ -> onRelease(v, 10, "%", CapChangeHandler(keyCfg, this)) }
        // Delay runs from 0 to 200 ms.
        slider(p, 0, "Delay", 200, keyCfg.offset) { v, _ -> onRelease(v, 0, "ms", OffsetChangeHandler(keyCfg, this)) }
        slider(p, 0, "Pitch variation", 20, keyCfg.pitchVar) { v, _ ->
            onRelease(v, 0, "%", PitchVarChangeHandler(keyCfg, this))
        }
        toggle(p, 0, "Release sound", "A softer sound when a key comes up", keyCfg.release, ReleaseChangeHandler(keyCfg, this))
        // Each curve row gives its label, minimum and maximum, and its unit; the bar covers
        // maximum minus minimum and onRelease adds the minimum back.
        KeySound.CURVE_ROWS.forEachIndexed { i, (r, unit) ->
            slider(p, 0, "My curve: ${r.first}", r.third - r.second, keyCfg.curve[i] - r.second) { v, _ ->
                onRelease(v, r.second, unit, CurveChangeHandler(keyCfg, i, this))
            }
        }
    }

    /**
     * SAME shows its own label; a known profile its name; any other value is shown as stored.
     */
    fun keySlotLabel(slot: Int): String {
        val v = keyCfg.slots[slot]
        return if (v == KeySound.SAME) SAME_LABEL else KeySound.PROFILES.firstOrNull { it.first == v }?.second ?: v
    }

    private fun slotMenu(slot: Int, anchor: View) {
        // Slot 0 can't follow the other keys, so only later slots list SAME first, which shifts
        // the profiles by one position there.
        val options = (if (slot > 0) listOf(KeySound.SAME to SAME_LABEL) else emptyList()) + KeySound.PROFILES
        val menu = PopupMenu(this, anchor)
        options.forEachIndexed { i, (_, label) -> menu.menu.add(0, i, i, label) }
        menu.setOnMenuItemClickListener {
            // The item id indexes options, so the SAME shift is already taken into account.
            val key = options[it.itemId].first
            if (key == KeySound.FILE) {
                // The slot changes only once the file imports.
                soundSlot = slot
                pickKeySound.launch(arrayOf("audio/*"))
            } else {
                keyCfg.slots[slot] = key
                // The button label is rewritten from the config just changed.
                keySlotBtns[slot]?.text = keySlotLabel(slot)
                saveKeySound(slot)
            }
            true
        }
        menu.show()
    }

    /** Saves the key sounds and plays the changed one: the slot's sound, or the curve without a slot. */
    fun saveKeySound(slot: Int = -1) {
        // Without a slot, KeySoundSaveAction does the saving.
        if (slot < 0) return KeySoundSaveAction(keyCfg, this)()
        // Read here, so later edits don't alter this save.
        val text = KeySound.format(keyCfg)
        // The profile and file slot are read on the main thread, before the IO coroutine starts.
        val profile = keyCfg.profile(slot)
        val fileSlot = keyCfg.fileSlot(slot)
        lifecycleScope.launch(Dispatchers.IO) {
            // The saved config is parsed back from the text snapshot, so it is a separate object
            // from keyCfg.
            KeySound.save(this@SettingsActivity, KeySound.parse(text))
            KeySound.preview(this@SettingsActivity, profile, fileSlot)
        }
    }

    /** Whether the Win key service, which plays key sounds in other apps, is turned on. */
    fun winKeyOn(): Boolean = PermissionPrompt.serviceOn(this, PermissionPrompt.WINKEY)

    // ---------- About ----------

    private fun buildAbout(p: LinearLayout) {
        // The version comes from BuildConfig; the update check runs in this activity's
        // lifecycleScope.
        row(p, R.drawable.ic_set_info, getString(R.string.app_name), "Version ${BuildConfig.VERSION_NAME}")
            .rowTrailing.addView(button("Check for updates") { Updater.check(this, lifecycleScope, true) })
    }

    companion object {
        /**
         * The key under which the open page is saved across a recreate.
         */
        private const val PAGE = "page"
        private const val SAME_LABEL = "Same as other keys"
        private val ORIENTATIONS = listOf("auto" to "Automatic", "portrait" to "Portrait", "landscape" to "Landscape")
        private val START_ICONS = listOf("elvinor", "windows", "custom")
        /** Actions that take a target of their own; the others are the builtins. */
        private val TARGETED = listOf("app", "file", "url")
        /**
         * Spinner positions equal positions in this list, since the adapter is built from it: the
         * three targeted actions first, then the builtins.
         */
        private val ACTIONS = listOf("app" to "Open an app", "file" to "Open a file", "url" to "Open a web page") +
            Shortcuts.BUILTINS.map { it.key to it.value }

        /** The action key of the spinner's selection. */
        fun actionAt(actions: List<Pair<String, String>>, spinner: Spinner): String =
            actions[spinner.selectedItemPosition.coerceIn(0, actions.size - 1)].first

        fun editShortcutActionAt(actions: List<Pair<String, String>>, spinner: Spinner): String =
            actionAt(actions, spinner)

        /** The selection ring of a wallpaper tile. */
        fun buildWallpaperPickerRing(radius: Float, activity: SettingsActivity): Drawable = GradientDrawable().apply {
            cornerRadius = radius
            setStroke(activity.dp(2), activity.accent)
        }

        /**
         * The shortcut dialog's Save: [keyRef] holds the key, [modsRef] its modifiers, [appRef]
         * the chosen app's package. A refused combo leaves the dialog open with the reason shown.
         */
        fun handleShortcutConfirm(
            text: EditText, keyRef: Ref.IntRef, appRef: Ref.ObjectRef<String?>, modsRef: Ref.IntRef,
            group: RadioGroup, button: RadioButton, item: Shortcuts.Item, activity: SettingsActivity,
            list: List<Pair<AppInfo?, String>>, spinner: Spinner, index: Int?, dialog: AlertDialog, view: View
        ) {
            // The refusal toast returns Unit, so "return refuse(...)" shows the reason and leaves
            // while the dialog stays open.
            fun refuse(why: String) = Toast.makeText(activity, why, Toast.LENGTH_LONG).show()
            val key = keyRef.element
            val mods = modsRef.element
            // Plain typing never runs a shortcut, so a combo needs Ctrl, Alt or Win.
            if (key == 0 || mods and (Shortcuts.CTRL or Shortcuts.ALT or Shortcuts.META) == 0)
                return refuse("Press a key together with Ctrl, Alt or Win")
            val action = actionAt(ACTIONS, spinner)
            // A null target refuses: no app chosen, or an empty file or web page field. A builtin
            // uses its own action key as the target.
            val target = when (action) {
                "app" -> appRef.element
                "file", "url" -> text.text.toString().trim().takeIf { it.isNotEmpty() }
                else -> action
            } ?: return refuse("Choose what the shortcut opens")
            // A non-null result from conflict is the message shown; the edited item is passed
            // along with the combo.
            Shortcuts.conflict(activity, key, mods, item)?.let { return refuse(it) }
            val everywhere = group.checkedRadioButtonId == button.id
            // Builtins are stored as "builtin" with their key in target, the form editShortcut
            // reads back; the enabled state carries over.
            val new = Shortcuts.Item(key, mods, if (action in TARGETED) action else "builtin", target, everywhere, item.enabled)
            val items = Shortcuts.list(activity).toMutableList()
            // An index that is no longer in range appends the item instead of replacing one.
            if (index != null && index in items.indices) items[index] = new else items += new
            Shortcuts.save(activity, items)
            activity.showShortcuts()
            dialog.dismiss()
            // The prompt comes after dismiss, and only for a shortcut meant for every app while
            // the service is off.
            if (everywhere && !activity.winKeyOn()) PermissionPrompt.askAccessibility(activity,
                activity.getString(R.string.keys_service_desc), d = PermissionPrompt.WINKEY)
        }

        /**
         * The star-projected arguments are cast to the element types handleShortcutConfirm
         * expects; generic casts are not checked at runtime.
         */
        @Suppress("UNCHECKED_CAST")
        fun handleClick(
            text: EditText, keyRef: Ref.IntRef, appRef: Ref.ObjectRef<*>, modsRef: Ref.IntRef,
            group: RadioGroup, button: RadioButton, item: Shortcuts.Item, activity: SettingsActivity,
            list: List<*>, spinner: Spinner, index: Int?, dialog: AlertDialog, view: View
        ) = handleShortcutConfirm(text, keyRef, appRef as Ref.ObjectRef<String?>, modsRef, group, button,
            item, activity, list as List<Pair<AppInfo?, String>>, spinner, index, dialog, view)
    }
}
