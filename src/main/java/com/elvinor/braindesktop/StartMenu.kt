/*
 * The start menu. MainActivity's layout holds the in-home one; an instance of this class is the
 * same card (ViewStartMenuBinding) in a window of its own over other apps, opened by toggle and
 * closed by hide, by a press outside it or by Back. The companion holds what both share: the app
 * list (launchable installed apps plus the built-in windows), the app and item menus, the power
 * button, the promo row, the card's size and its open and close animations.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvinor.braindesktop.databinding.ItemAppBinding
import com.elvinor.braindesktop.databinding.ViewStartMenuBinding
import java.util.Locale

class StartMenu(private val ctx: Context, private val windowType: Int, private val taskbarHeight: () -> Int) {
    private val wm = ctx.getSystemService(WindowManager::class.java)
    private val binding = ViewStartMenuBinding.inflate(LayoutInflater.from(ctx))
    private var all: List<AppInfo> = emptyList()
    private var shown = false
    private val adapter = AppAdapter(emptyList(), R.layout.item_app, { Taskbar.open(ctx, it); hide() }, true,
        { app, v -> appMenu(ctx, app, v) { hide() } })

    init {
        binding.root.visibility = View.VISIBLE
        binding.appList.layoutManager = GridLayoutManager(ctx, 5)
        binding.appList.adapter = adapter
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter()
        })
        // A press outside the card, Back or Escape closes it.
        binding.root.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_OUTSIDE) hide()
            false
        }
        binding.searchInput.setOnKeyListener { _, key, ev ->
            val close = key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE
            if (close && ev.action == KeyEvent.ACTION_UP) hide()
            close
        }
    }

    fun toggle() = if (shown) hide() else show()

    /** The mac and ubuntu styles show a compact card: no "All apps" heading, no promo row. */
    private fun compact() = Prefs.desktopStyle(ctx) in setOf("mac", "ubuntu")

    fun hide() {
        if (!shown) return
        shown = false
        OsMenu.dismissAll()
        animateOut(binding.root) { if (!shown && binding.root.isAttachedToWindow) wm.removeView(binding.root) }
    }

    private fun show() {
        shown = true
        val root = binding.root
        if (root.isAttachedToWindow) { animateIn(root, false); return }   // still closing
        val dm = ctx.resources.displayMetrics
        val center = Prefs.taskbarCenter(ctx)
        val compact = compact()
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, windowType,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Above the start button's side of the taskbar, as in the home.
            gravity = Gravity.BOTTOM or if (center) Gravity.CENTER_HORIZONTAL else Gravity.START
            x = if (center) 0 else (12 * dm.density).toInt()
            y = taskbarHeight() + (4 * dm.density).toInt()
        }
        root.layoutParams = lp
        bindPower(ctx, binding.powerButton) { hide() }
        all = MainActivity.cachedApps ?: emptyList()
        binding.searchInput.setText("")   // filter: the apps and the promo row, before fit measures
        fit(root, binding.appList, dm.widthPixels, dm.heightPixels - lp.y, compact)
        Thread {
            val apps = apps(ctx)
            root.post { all = apps; filter() }
        }.start()
        wm.addView(root, lp)
        animateIn(root)
        binding.searchInput.requestFocus()
    }

    /** Shows the apps whose label holds the search text; the promo row only without one. */
    private fun filter() {
        val q = binding.searchInput.text.toString().trim().lowercase(Locale.getDefault())
        if (q.isNotEmpty()) binding.promoSection.visibility = View.GONE
        else bindPromo(ctx, binding, !compact()) { hide() }
        adapter.submit(if (q.isEmpty()) all else all.filter { it.label.lowercase(Locale.getDefault()).contains(q) })
    }

    companion object {
        /** Launchable installed apps and the builtins, by label. Blocking: call off the main thread. */
        fun apps(c: Context): List<AppInfo> {
            val pm = c.packageManager
            val installed = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo }
                .filter { it.packageName != c.packageName }   // this app shows as its builtins
                .distinctBy { it.packageName }
                .map { AppInfo(it.loadLabel(pm).toString(), it.packageName, IconShape.apply(c, it.loadIcon(pm), it.packageName)) }
            return (installed + builtins(c)).sortedWith(AppLabelComparator())
        }

        /** The built-in windows, keyed "builtin.<name>" like the desktop's Recycle Bin. */
        fun builtins(c: Context): List<AppInfo> {
            val style = Prefs.desktopStyle(c)
            fun item(label: String, builtin: String, icon: Int): AppInfo {
                val key = "builtin.$builtin"
                return AppInfo(label, key, CustomIcon.load(c, key) ?: c.getDrawable(icon)!!, builtin)
            }
            // One icon per desktop style; any other style takes the last.
            fun styled(mac: Int, ubuntu: Int, communicator: Int, other: Int) =
                when (style) { "mac" -> mac; "ubuntu" -> ubuntu; "communicator" -> communicator; else -> other }
            return listOf(
                item("File Explorer", AppInfo.BUILTIN_FILES, styled(R.drawable.ic_dock_finder,
                    R.drawable.ic_files_ubuntu, R.drawable.ic_files_comm, R.drawable.ic_filemanager)),
                item("Terminal", AppInfo.BUILTIN_TERMINAL, styled(R.drawable.ic_terminal_mac,
                    R.drawable.ic_terminal_ubuntu, R.drawable.ic_terminal_comm, R.drawable.ic_terminal)),
                item("Notepad", AppInfo.BUILTIN_NOTEPAD, R.drawable.ic_notepad),
                item("Settings", AppInfo.BUILTIN_SETTINGS, styled(R.drawable.ic_settings_mac,
                    R.drawable.ic_settings_ubuntu, R.drawable.ic_settings_comm, R.drawable.ic_settings_gear)),
                item("Calculator", AppInfo.BUILTIN_CALCULATOR, R.drawable.ic_calculator),
            )
        }

        /** A list of [items] for an item: the desktop's menu in an activity, else [overlayMenu]. */
        fun showMenu(c: Context, title: String, items: List<String>, anchor: View, pick: (Int) -> Unit) {
            if (c is Activity) OsMenu.showList(anchor, items, pick) else overlayMenu(c, title, items, anchor, pick)
        }

        /** [items] in a Panel titled [title] over other apps, next to [anchor]. */
        fun overlayMenu(ctx: Context, title: String, items: List<String>, anchor: View, pick: (Int) -> Unit) {
            val list = ListView(ctx)
            val panel = Panel(ctx, title, list, false, EmptyMenuAction)
            list.adapter = object : ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, items) {
                override fun getView(i: Int, v: View?, parent: ViewGroup): View =
                    (super.getView(i, v, parent) as TextView).apply { setTextColor(panel.look.fg) }
            }
            panel.styleList(list)
            list.setOnItemClickListener { _, _, i, _ -> panel.dialog.dismiss(); pick(i) }
            panel.dialog.window?.apply {
                // Panel types its window over apps only for the taskbar service.
                val overService = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }.any { it is TaskbarService }
                if (ctx !is Activity && !overService) setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                val at = IntArray(2).also { anchor.getLocationOnScreen(it) }
                val screenH = ctx.resources.displayMetrics.heightPixels
                attributes = attributes.apply {
                    // Above an anchor in the lower half of the screen, else below it.
                    gravity = Gravity.START or if (at[1] > screenH / 2) Gravity.BOTTOM else Gravity.TOP
                    x = at[0]
                    y = if (at[1] > screenH / 2) screenH - at[1] else at[1] + anchor.height
                }
            }
            panel.show()
        }

        /** An app's menu: open, taskbar pin, desktop, icon and, for installed apps, uninstall.
         *  [changed] runs after any pick. */
        fun appMenu(c: Context, app: AppInfo, anchor: View, changed: () -> Unit) {
            val pin = Taskbar.pinLabel(c, app)
            val desk = if (MainActivity.onDesktop(c, app)) "Remove from desktop" else "Add to desktop"
            val items = mutableListOf("Open", pin, desk, "Change icon")
            if (app.builtin == null) items.add("Uninstall")
            showMenu(c, app.label, items, anchor) { i ->
                when (items[i]) {
                    "Open" -> Taskbar.open(c, app)
                    pin -> Taskbar.togglePin(c, app)
                    desk -> MainActivity.toggleDesktop(c, app)
                    "Change icon" -> CustomIcon.change(c, app)
                    "Uninstall" -> PermissionPrompt.confirm(c, PermissionPrompt.uninstall(app.label)) {
                        PermissionPrompt.go(c, Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.packageName, null)))
                    }
                }
                changed()
            }
        }

        /** The power button closes the menu and asks to shut the desktop down. */
        fun bindPower(c: Context, button: ImageButton, close: () -> Unit) {
            button.setOnClickListener { close(); ShutDown.confirm(c) }
        }

        /** The promo row: the companion apps not installed yet, while [show] and the user has
         *  not hidden it; a tap opens the app's store page, the close button hides the row. */
        fun bindPromo(c: Context, binding: ViewStartMenuBinding, show: Boolean, close: () -> Unit) {
            val apps = if (show && Prefs.promo(c)) BrainAppsPromo.notInstalled(c) else emptyList()
            binding.promoSection.visibility = if (apps.isEmpty()) View.GONE else View.VISIBLE
            if (apps.isEmpty()) return
            binding.promoRow.removeAllViews()
            for (app in apps) {
                val item = ItemAppBinding.inflate(LayoutInflater.from(c), binding.promoRow, false)
                item.appIcon.setImageResource(app.icon)
                item.appLabel.text = app.name
                item.root.setOnClickListener { close(); BrainAppsPromo.openPlayPage(c, app) }
                binding.promoRow.addView(item.root, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            binding.promoClose.setOnClickListener {
                Prefs.setPromo(c, false)
                binding.promoSection.visibility = View.GONE
            }
        }

        /** Caps the card to w x h: its width to the screen less a margin, the list's height to
         *  what the rest of the card leaves (at most the layout's 320dp). Compact cards (mac,
         *  ubuntu) drop the "All apps" heading. */
        fun fit(root: View, list: RecyclerView, w: Int, h: Int, compact: Boolean) {
            val d = root.resources.displayMetrics.density
            root.findViewById<View>(R.id.allAppsLabel)?.visibility = if (compact) View.GONE else View.VISIBLE
            val lp = root.layoutParams
            if (w > 0) lp.width = minOf((560 * d).toInt(), w - (24 * d).toInt())
            list.layoutParams.height = 0
            root.measure(
                if (lp.width > 0) View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                else View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val max = (320 * d).toInt()
            list.layoutParams.height = if (h > 0) (h - root.measuredHeight).coerceIn((96 * d).toInt(), max) else max
            root.layoutParams = lp
        }

        fun animateIn(v: View, fresh: Boolean = true) {
            v.animate().cancel()
            if (fresh) {
                v.alpha = 0f
                v.translationY = 24 * v.resources.displayMetrics.density
            }
            v.animate().alpha(1f).translationY(0f).setDuration(160).setInterpolator(DecelerateInterpolator()).start()
        }

        /** Fades the card down and out, then runs [done]; not when a new animation cancels it. */
        fun animateOut(v: View, done: () -> Unit) {
            v.animate().cancel()
            v.animate().alpha(0f).translationY(24 * v.resources.displayMetrics.density).setDuration(120)
                .withEndAction { done() }.start()
        }
    }
}
