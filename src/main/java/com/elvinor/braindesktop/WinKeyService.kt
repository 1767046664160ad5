/*
 * An accessibility service that intercepts hardware keys, turns a lone Meta press into a
 * start-menu toggle, runs matched shortcuts and fixed Meta chords, and feeds a clipboard history.
 * Key handling keeps metaAlone, metaCombo and eaten across DOWN and UP events, so decisions made
 * on a DOWN shape how the matching UP is treated. Copies are spotted from Ctrl+C/X and from
 * accessibility events, debounced through grabSoon, and read by briefly adding a focusable 1x1
 * overlay whose focus callback calls ClipHistory.grab. A receiver registered on connect pastes a
 * chosen clip into the focused field, retrying before falling back to a toast.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

class WinKeyService : AccessibilityService() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on Meta's first DOWN and cleared by any other key's DOWN; if it survives until Meta's
     * UP, that release toggles the start menu.
     */
    private var metaAlone = false
    /**
     * Set when a Meta chord is consumed, so the next Meta UP is swallowed instead of toggling; a
     * fresh Meta DOWN resets it.
     */
    private var metaCombo = false
    /**
     * -1 means nothing is pending, since key codes are never negative.
     */
    private var eaten = -1   // a shortcut is swallowing this key, so eat its UP as well

    override fun onServiceConnected() {
        super.onServiceConnected()
        val filter = IntentFilter("com.elvinor.braindesktop.CLIP_PASTE")
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
        // registration.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(paste, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(paste, filter)
        }
        KeySound.start(this, watch = true)
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver was never registered, for example when the
        // service is destroyed before it connected.
        runCatching { unregisterReceiver(paste) }
        dropProbe()
        KeySound.stop()
        super.onDestroy()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        KeySound.key(event.keyCode, event.action == KeyEvent.ACTION_DOWN, event.eventTime)
        val meta = event.keyCode == KeyEvent.KEYCODE_META_LEFT || event.keyCode == KeyEvent.KEYCODE_META_RIGHT
        // While ShutDown.onDisk holds, the Meta key and Meta chords are left untouched.
        if ((meta || event.isMetaPressed) && ShutDown.onDisk(this)) return false

        if (!meta) {
            // Another key going down means Meta is being used as a modifier, so its release must
            // not open the start menu.
            if (event.action == KeyEvent.ACTION_DOWN) metaAlone = false
            // Eat the UP of whatever a shortcut swallowed its DOWN of, or the key falls orphaned
            // into the app underneath, which never sees the press.
            if (event.action == KeyEvent.ACTION_UP && event.keyCode == eaten) {
                eaten = -1
                return true
            }
            if (event.action == KeyEvent.ACTION_DOWN) {
                val shortcut = Shortcuts.find(this, event, true)
                if (shortcut != null && !ShutDown.onDisk(this)) {
                    // Only the first DOWN runs the shortcut, but auto-repeat DOWNs are still
                    // consumed so they never reach the app.
                    if (event.repeatCount == 0) Shortcuts.run(this, shortcut, this) { toggleStart() }
                    eaten = event.keyCode
                    if (event.isMetaPressed) metaCombo = true
                    return true
                }
            }
            // CTRL+C / CTRL+X: grab the fresh copy into the clipboard history.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
                event.isCtrlPressed && !event.isMetaPressed &&
                (event.keyCode == KeyEvent.KEYCODE_C || event.keyCode == KeyEvent.KEYCODE_X)) {
                // The key is not consumed, so the app still performs the copy; the clipboard is
                // read 150 ms later.
                grabSoon(150)
            }

            if (event.keyCode == KeyEvent.KEYCODE_E && event.isMetaPressed) {
                // Both DOWN and UP of the chord are consumed, and repeats are swallowed without
                // reopening.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    runCatching { Taskbar.openFiles(this, null) }
                metaCombo = true   // so the Meta release isn't treated as Win-alone
                return true
            }
            if (event.keyCode == KeyEvent.KEYCODE_TAB && event.isMetaPressed) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    TaskViewActivity.open(this)
                metaCombo = true
                return true
            }
            if (event.keyCode == KeyEvent.KEYCODE_V && event.isMetaPressed) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    ClipboardActivity.open(this)
                metaCombo = true
                return true
            }
            return false
        }

        if (event.action == KeyEvent.ACTION_DOWN) {
            // Auto-repeat DOWNs while Meta is held leave the flags alone. Trace: Meta DOWN, E DOWN
            // sets metaCombo, Meta UP is swallowed; Meta DOWN then Meta UP toggles the start menu.
            if (event.repeatCount == 0) { metaAlone = true; metaCombo = false }
        }
        else if (metaCombo) { metaCombo = false; return true }    // it was a combo, not the key
        else if (metaAlone) { metaAlone = false; toggleStart(); return true }
        // Meta DOWN itself is passed through, so apps still see Meta as a modifier.
        return false
    }

    override fun onInterrupt() {}

    // Asked to paste the chosen clip into whatever field has input focus.
    private val paste = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Reports the request as handled to the sender of the ordered broadcast.
            resultCode = Activity.RESULT_OK
            pasteSoon(1)
        }
    }

    // Pastes into the focused editable field, retrying a few times; falls back to a toast.
    private fun pasteSoon(attempt: Int) {
        // Each try waits 250 ms, so tries 1 to 4 run at about 250, 500, 750 and 1000 ms before the
        // toast.
        main.postDelayed({
            // A thrown lookup counts as having no focused field.
            val focus = runCatching { findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }.getOrNull()
            when {
                focus != null && focus.isEditable -> {
                    if (!focus.performAction(AccessibilityNodeInfo.ACTION_PASTE)) copied()
                }
                attempt < 4 -> pasteSoon(attempt + 1)
                else -> copied()
            }
        }, 250)
    }

    private fun copied() { Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show() }

    // ---------------------------------------------------------------------
    // Clipboard history, from outside the app: copies are noticed through key and accessibility
    // events, and a short-lived focus window is put up to read the clipboard.

    private fun grabSoon(delay: Long) {
        // Removing the pending grab restarts the delay: grabSoon(200) at 0 ms then grabSoon(100)
        // at 50 ms gives one grab at 150 ms.
        main.removeCallbacks(grabNow)
        main.postDelayed(grabNow, delay)
    }
    private val grabNow = Runnable {
        // Debounced through grabSoon, so one copy reported twice opens only one probe.
        focusProbe()
    }

    private var probe: View? = null

    // A 1x1 accessibility overlay that takes input focus just long enough to read the clipboard.
    private fun focusProbe() {
        // Only one probe exists at a time, and none is added while the history is switched off.
        if (probe != null || !ClipHistory.state(this).on) return
        val wm = getSystemService(WindowManager::class.java) ?: return
        val v = object : View(this@WinKeyService) {
            override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                super.onWindowFocusChanged(hasWindowFocus)
                // The identity check stops a view already dropped from grabbing if focus reaches
                // it late.
                if (hasWindowFocus && probe == this) {
                    ClipHistory.grab(context) { dropProbe() }
                }
            }
        }
        // Not touchable, so taps pass through; without FLAG_NOT_FOCUSABLE it can take focus, and
        // FLAG_ALT_FOCUSABLE_IM keeps it out of the input method.
        val lp = WindowManager.LayoutParams(1, 1,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT)
        // The return leaves focusProbe on failure, leaving probe null so a later copy can try
        // again.
        runCatching { wm.addView(v, lp) }.onFailure { return }
        probe = v
        // A timer clears the probe whether focus came or not.
        main.postDelayed({ if (probe === v) dropProbe() }, 1500)
    }

    private fun dropProbe() {
        val v = probe ?: return
        // Cleared before removal so focus callbacks fired during removal no longer match the
        // probe.
        probe = null
        runCatching { getSystemService(WindowManager::class.java)?.removeViewImmediate(v) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Our own pop-up is not something worth noticing.
        if (event.packageName == packageName) return

        // Joins event text and content description; a missing description adds nothing after trim,
        // so text ["Copy"] gives "Copy".
        val label = "${event.text.joinToString(" ")} ${event.contentDescription ?: ""}".trim()
        when (event.eventType) {
            // A tap on a short "copy"/"cut" button.
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                if (label.length <= 40 && COPY.containsMatchIn(label)) grabSoon(200)
            }
            // A notification without attached data that says something was copied.
            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED -> {
                // Skips notifications carrying a Notification object and those posted by the
                // "android" package.
                if (event.parcelableData == null && event.packageName != "android" &&
                    COPIED.containsMatchIn(label)) grabSoon(100)
            }
            // The system UI's own copy feedback.
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_ANNOUNCEMENT -> {
                if (event.packageName == "com.android.systemui" && COPIED.containsMatchIn(label))
                    grabSoon(100)
            }
        }
    }

    companion object {
        const val ACTION_WIN_KEY = "com.elvinor.braindesktop.WIN_KEY"
        /**
         * COPY needs whole words for taps; COPIED matches anywhere in a notification or system UI
         * message.
         */
        private val COPY = Regex("""\b(copy|cut|salin|potong)\b""", RegexOption.IGNORE_CASE)
        private val COPIED = Regex("copied|disalin|clipboard|papan klip", RegexOption.IGNORE_CASE)
    }

    // Asks the running shell to toggle its start menu; if nobody answers with RESULT_OK,
    // MainActivity is launched with TOGGLE_START instead.
    private fun toggleStart() {
        // Ordered broadcast to this package only, starting with result code 0; the last
        // argument-receiver runs after every other receiver.
        sendOrderedBroadcast(Intent(ACTION_WIN_KEY).setPackage(packageName), null,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // A shell receiver that handled the toggle set RESULT_OK; any other code means
                    // nobody answered, so MainActivity is started.
                    if (resultCode == Activity.RESULT_OK) return
                    runCatching {
                        startActivity(Intent(c, MainActivity::class.java)
                            .setAction("com.elvinor.braindesktop.TOGGLE_START")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }, null, 0, null, null)
    }
}
