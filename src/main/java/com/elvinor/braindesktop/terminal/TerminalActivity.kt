/*
 * Hosts a tabbed terminal window. Each tab pairs a TerminalSession from a TerminalBackend with a
 * chip in the tab strip, and one TerminalView draws whichever tab is selected. Tabs come from the
 * on-device Android shell backend or from a runtime service reached through a bound IBrainRuntime
 * binder. Opening a runtime tab is a chain of steps: bind, optional access consent, a readiness
 * check, then newTab. wantBrainCode and brainCodeCwd carry the request across those asynchronous
 * steps. Every failure in that chain ends in shellIfEmpty, and closing the last tab finishes the
 * window and removes its task.
 */
package com.elvinor.braindesktop.terminal

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.elvinor.braindesktop.FreeformLauncher
import com.elvinor.braindesktop.Prefs
import com.elvinor.braindesktop.R
import com.elvinor.braindesktop.ScaledActivity
import com.elvinor.braindesktop.WindowChrome
import com.elvinor.braindesktop.databinding.ActivityTerminalBinding
import id.elvinor.runtime.IBrainRuntime
import java.io.File
import java.lang.ref.WeakReference

/**
 * A desktop-style terminal window: tabbed sessions, a pinch-zoomable [TerminalView], with either the
 * on-device Android shell or the Linux shell inside Brain Code. Can be started with [EXTRA_CWD] as
 * the working directory of its first tab; finishes when its last tab closes.
 */
class TerminalActivity : ScaledActivity(), TerminalView.Client, TerminalSession.Listener {

    private lateinit var binding: ActivityTerminalBinding
    /**
     * The single view shared by all tabs; select swaps which session it draws.
     */
    private lateinit var view: TerminalView

    /** The installed shell backend, resolved once. */
    private lateinit var shell: TerminalBackend

    /** Live runtime binder, held while a Brain Code tab lives. Null ⇒ nothing to talk to. */
    private var runtime: IBrainRuntime? = null
    /** True once [bindService] returned ok — releasing is skipped when bind failed outright. */
    private var runtimeBound = false
    /** The runtime package resolved at bind time. */
    private var runtimePkg: String? = null
    /** A Brain Code tab was requested but the runtime wasn't bound yet; open it on connect. */
    private var wantBrainCode = false

    /**
     * Result of the access request launched by requestAccess; on success openBrainCode runs again
     * and now expects info() to answer.
     */
    private val consent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            openBrainCode()
        } else {
            Toast.makeText(this, "Brain Code access was not granted", Toast.LENGTH_SHORT).show()
            // Fall back to a shell tab if no tab is open yet.
            shellIfEmpty()
        }
    }

    /**
     * onServiceConnected opens a tab only while a request is pending, so a connection that arrives
     * after the request was dropped leaves the binder idle.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            runtime = IBrainRuntime.Stub.asInterface(binder)
            if (wantBrainCode) openBrainCode()
        }

        // A disconnect and a dead binding both go through runtimeLost, which unbinds and offers to
        // reconnect.
        override fun onServiceDisconnected(name: ComponentName) = runtimeLost()

        override fun onBindingDied(name: ComponentName) = runtimeLost()
    }

    /**
     * Kept in strip order, matching the chips added to tabStrip, so closeTab can pick a neighbour
     * by index.
     */
    private val tabs = mutableListOf<Tab>()
    private var active: Tab? = null
    /**
     * Numbers are never reused: after closing tab 2 of three, the next tab is numbered 4.
     */
    private var nextNumber = 1

    /** Working directory for the pending Brain Code tab. */
    private var brainCodeCwd: String? = null

    /** Current terminal text size; pinch-zoom between a sensible min and max. */
    private var textSizePx = 0
    /**
     * The view is built before the first tab, because newTab ends in select, which attaches the
     * session to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTerminalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowChrome.bindTitleBar(this, binding.root, "Terminal")

        shell = AndroidShellBackend(this)
        // Starts at 13 scaled pixels; with scaledDensity 2.0 this gives 26 px.
        textSizePx = (13 * resources.displayMetrics.scaledDensity).toInt()
        view = TerminalView(this, this).also {
            it.setTextSize(textSizePx)
            binding.terminalHost.addView(it)
        }
        // The + button follows the backend preference, while the menu below picks a backend
        // explicitly: item 0 is the shell, item 1 the runtime.
        binding.btnNewTab.setOnClickListener { newDefaultTab(null) }
        binding.btnRuntime.setOnClickListener { anchor ->
            PopupMenu(this, anchor).apply {
                menu.add(0, 0, 0, "Android Shell")
                menu.add(0, 1, 1, "Brain Code")
                setOnMenuItemClickListener { item ->
                    if (item.itemId == 0) newTab(shell) else openBrainCode()
                    true
                }
                show()
            }
        }

        // The back key minimizes the window instead of closing the terminal.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                WindowChrome.minimize(this@TerminalActivity)
            }
        })

        // onDestroy clears live only while it still points at this instance, so an older instance
        // being destroyed never clears a newer one.
        live = WeakReference(this)
        // The first tab takes pendingCwd or the intent extra; takeCwd clears pendingCwd, so it is
        // used once.
        newDefaultTab(takeCwd(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent adds a tab only when it carries a working directory; otherwise no tab is
        // added.
        takeCwd(intent)?.let { newDefaultTab(it) }
    }

    fun newDefaultTab(cwd: String?) {
        // The "linux" preference routes through openBrainCode; any other value opens a shell tab.
        if (Prefs.terminalBackend(this) == "linux") {
            // Held until the Brain Code tab opens or falls back to the Android shell.
            brainCodeCwd = cwd
            openBrainCode()
        } else {
            newTab(shell, cwd = cwd)
        }
    }

    /** If nothing adopted the Brain Code session, leave the user in the shell they are using. */
    private fun shellIfEmpty() {
        // Uses the cwd held for the runtime tab, then clears it in every case so a later request
        // does not inherit it.
        if (tabs.isEmpty() && !isFinishing) newTab(shell, cwd = brainCodeCwd)
        brainCodeCwd = null
    }

    override fun onDestroy() {
        // When the activity is destroyed without finishing, sessions are left open, but the
        // runtime is unbound in every case.
        if (live?.get() === this) live = null
        // Only tear down the shells if the user is really closing the window.
        if (isFinishing) tabs.forEach { it.session.close() }
        unbindRuntime()
        super.onDestroy()
    }

    /** Open the first-party Linux (Brain Code) session as a new tab, binding the runtime as needed. */
    private fun openBrainCode() {
        // Set first so onServiceConnected knows to call back here; it is cleared once info()
        // answers or a failure path gives up.
        wantBrainCode = true
        val r = runtime
        if (r == null) {
            bindRuntime() // connect first; the tab opens from onServiceConnected
            return
        }
        val backend = BrainCodeRuntimeBackend(r)
        // info() is the first call over the binder, so it doubles as an access and liveness check:
        // SecurityException means consent is needed, and RemoteException means the runtime is
        // gone.
        val info = try {
            backend.info()
        } catch (_: SecurityException) {
            // Access not granted yet: ask for it.
            requestAccess()
            return
        } catch (_: RemoteException) {
            runtimeLost()
            // Still open a fallback shell tab if none is open.
            shellIfEmpty()
            return
        }
        // From here the request is settled either way, so a later connect will not reopen it.
        wantBrainCode = false
        if (!info.ready) {
            dialog(
                "Linux is not set up in Brain Code yet. Open Brain Code and install Linux, then try again.",
                "Open Brain Code"
            ) {
                runtimePkg?.let { pkg ->
                    FreeformLauncher.launch(this, pkg, WindowChrome.defaultBounds(this, WindowChrome.Kind.APP))
                }
            }
            // Still open a fallback shell tab if none is open.
            shellIfEmpty()
            return
        }
        // info is passed along so newTab does not query the runtime a second time.
        newTab(backend, info, brainCodeCwd)
        brainCodeCwd = null
    }

    /** Bind the first installed runtime package to our local interface. */
    private fun bindRuntime() {
        // Any previous binding is dropped first, so at most one connection is held.
        unbindRuntime()
        // bindService is cross-process and can throw; treat any failure as "not bound".
        val serviceIntent = BrainCodeRuntimeBackend.PACKAGES.asSequence()
            .map { Intent(BrainCodeRuntimeBackend.BIND).setPackage(it) }
            .firstOrNull { packageManager.resolveService(it, 0) != null }
        // Bound only when some package in PACKAGES resolves the bind action and bindService
        // returns true; the first resolving package in PACKAGES order wins, and a thrown exception
        // counts as false.
        runtimeBound = serviceIntent != null && runCatching {
            bindService(serviceIntent, connection, BIND_AUTO_CREATE)
        }.getOrDefault(false)
        // On failure the pending request is dropped and the user is offered an install page; the
        // shell fallback still opens.
        if (!runtimeBound) {
            wantBrainCode = false
            dialog(
                "Brain Code tabs need Brain Code with Linux. Install or update Brain Code from Example Labs.",
                "Get Brain Code"
            ) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GET_BRAIN_CODE)))
            }
            shellIfEmpty()
            return
        }
        // Remembered for the access request and for the open action of the not-ready dialog.
        runtimePkg = serviceIntent!!.`package`
    }

    private fun unbindRuntime() {
        // Guarded by runtimeBound and wrapped in runCatching, so a second call, or a call after a
        // failed bind, only resets the fields.
        if (runtimeBound) runCatching { unbindService(connection) }
        runtimeBound = false
        runtime = null
    }

    /** Ask Brain Code for access to its runtime. */
    private fun requestAccess() {
        try {
            // With a null runtimePkg, setPackage(null) leaves the intent implicit.
            consent.launch(Intent(BrainCodeRuntimeBackend.REQUEST_ACCESS).setPackage(runtimePkg))
        } catch (_: ActivityNotFoundException) {
            // A Brain Code without a REQUEST_ACCESS receiver: say what's missing and restore the
            // fallback tab.
            wantBrainCode = false
            Toast.makeText(this, "Update Brain Code to use its Linux here", Toast.LENGTH_SHORT).show()
            shellIfEmpty()
        }
    }

    /** The runtime disconnected — offer to reconnect. */
    private fun runtimeLost() {
        // Clearing wantBrainCode stops a late connect from reopening a tab; Reconnect starts the
        // whole openBrainCode chain again.
        unbindRuntime()
        wantBrainCode = false
        // No dialog is shown while the window is finishing.
        if (!isFinishing) {
            dialog("Runtime disconnected - reconnect?", "Reconnect") { openBrainCode() }
        }
    }

    /**
     * Shared two-button dialog; Cancel only dismisses it.
     */
    private fun dialog(message: String, action: String, onAction: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Brain Code")
            .setMessage(message)
            .setPositiveButton(action) { _, _ -> onAction() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Open a new tab with [backend]. [info] defaults to a fresh [TerminalBackend.info] query; when
     * it is not ready, the session shows a notice instead.
     */
    private fun newTab(backend: TerminalBackend, info: RuntimeInfo = backend.info(), cwd: String? = null) {
        // Only a real, existing directory is trusted; anything else starts at the sandbox home.
        val dir = cwd?.takeIf { File(it).isDirectory } ?: filesDir.absolutePath
        // The session gets this activity as its Listener, so screen, exit and clipboard events
        // come back to the callbacks below.
        val session = backend.open(SessionConfig(cwd = dir), this)
        // A backend that is not ready still gets a tab, which shows a one-line notice.
        if (!info.ready) session.writeToScreen("${info.label} is not available on this device.\r\n")

        val number = nextNumber++
        val chipView = layoutInflater.inflate(R.layout.item_terminal_tab, binding.tabStrip, false)
        // brainCode marks tabs that depend on the runtime binding; closeTab checks it before
        // unbinding.
        val tab = Tab(session, chipView, number, brainCode = backend is BrainCodeRuntimeBackend)

        val label = info.label
        // The first tab is titled by its label alone, while tab 3 reads "label (3)".
        chipView.findViewById<TextView>(R.id.tabTitle).text =
            if (number == 1) label else "$label ($number)"
        chipView.setOnClickListener { select(tab) }
        chipView.findViewById<View>(R.id.tabClose).setOnClickListener { closeTab(tab) }
        binding.tabStrip.addView(chipView)
        tabs += tab
        // A new tab is always selected.
        select(tab)
    }

    private fun select(tab: Tab) {
        active = tab
        // Exactly one chip, the selected tab's, is marked selected.
        tabs.forEach { it.chip.isSelected = it === tab }
        view.attachSession(tab.session)
        view.requestFocus()
    }

    private fun closeTab(tab: Tab) {
        val index = tabs.indexOf(tab)
        // Unknown tabs are ignored, so a second close of the same tab, from its button and from
        // onExit, does nothing.
        if (index < 0) return
        tabs.removeAt(index)
        binding.tabStrip.removeView(tab.chip)
        // The tab is removed from the list first, so if close() leads to onExit, tabOf no longer
        // finds it.
        tab.session.close()
        // Closing the last Brain Code tab releases the runtime too, unless a Brain Code tab is
        // still being requested.
        if (tab.brainCode && tabs.none { it.brainCode } && !wantBrainCode) {
            // A dead binder is reported as "disconnected" instead of being dropped silently.
            if (runtime?.asBinder()?.pingBinder() == false) runtimeLost() else unbindRuntime()
        }
        // Closing the last tab ends the window and its task.
        if (tabs.isEmpty()) {
            finishAndRemoveTask()
            return
        }
        // The neighbour takes the closed tab's index, clamped to the end: closing index 2 of three
        // leaves two tabs, so index 1 is selected.
        if (active === tab) select(tabs[index.coerceAtMost(tabs.size - 1)])
    }

    /**
     * Sessions are matched by reference.
     */
    private fun tabOf(session: TerminalSession) = tabs.firstOrNull { it.session === session }

    // ---- TerminalSession.Listener --------------------------------------------------------------

    override fun onScreenChanged(session: TerminalSession) {
        // Only the session on screen is redrawn; output from background tabs is not drawn until
        // they are selected.
        if (view.session === session) view.onScreenUpdated()
    }

    override fun onExit(session: TerminalSession, code: Int) {
        // An exiting session closes its tab, which finishes the window if it was the last.
        tabOf(session)?.let { closeTab(it) }
    }

    override fun onClipboard(session: TerminalSession, text: String) {
        copy(text)
    }

    // ---- TerminalView.Client -------------------------------------------------------------------

    override val softKeyboardAllowed: Boolean
        get() = resources.configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO

    override fun onTap() {
        view.requestFocus()
        if (softKeyboardAllowed) {
            // The soft keyboard is shown only when hardKeyboardHidden is not NO, that is, when no
            // hardware keyboard is exposed.
            getSystemService(InputMethodManager::class.java)?.showSoftInput(view, 0)
        }
    }

    override fun onScale(scale: Float): Float {
        if (scale in 0.9f..1.1f) return scale // a hover wobble, not a pinch
        // scaledDensity already includes the system font scale.
        val density = resources.displayMetrics.scaledDensity
        // Each pinch steps by one whole density unit: at scaledDensity 2.625 the step is 2 px, and
        // the size is kept between 21 and 84 px.
        val step = density.toInt().coerceAtLeast(1)
        val next = if (scale > 1f) textSizePx + step else textSizePx - step
        textSizePx = next.coerceIn((8 * density).toInt(), (32 * density).toInt())
        view.setTextSize(textSizePx)
        // After a step the scale is reported as 1f, while scales inside 0.9 to 1.1 are returned
        // unchanged.
        return 1f
    }

    override fun copy(text: String) {
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Terminal", text))
    }

    override fun pasteClipboard() {
        // A missing or empty clip returns without pasting; coerceToText turns non-text items such
        // as URIs into text.
        val item = getSystemService(ClipboardManager::class.java)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return
        val text = item.coerceToText(this)?.toString() ?: return
        // The paste goes to the session currently shown, if any.
        view.session?.paste(text)
    }

    override fun interceptInput() = false

    private fun takeCwd(intent: Intent): String? {
        // pendingCwd wins over the extra and is cleared even when the extra is used, so it is read
        // at most once.
        val cwd = pendingCwd ?: intent.getStringExtra(EXTRA_CWD)
        pendingCwd = null
        return cwd
    }

    override fun onFocusChanged(focused: Boolean) = Unit
    override fun onGridChanged(columns: Int, rows: Int, cellWidth: Int, cellHeight: Int) = Unit
    override fun readControl() = false
    override fun readAlt() = false

    /**
     * Pairs a session with its chip in the tab strip.
     */
    private class Tab(
        val session: TerminalSession,
        val chip: View,
        val number: Int,
        val brainCode: Boolean,
    )

    companion object {
        /** Start the terminal with this as its first tab's working directory. */
        const val EXTRA_CWD = "cwd"

        private const val GET_BRAIN_CODE = "https://app.example"

        /**
         * A cwd handed across activities in-process, taken (and cleared) by the next
         * [TerminalActivity] that reads a working directory; it wins over [EXTRA_CWD].
         */
        @Volatile var pendingCwd: String? = null

        /** The running terminal, if any. */
        var live: WeakReference<TerminalActivity>? = null
    }
}
