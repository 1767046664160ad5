/*
 * Builds themed disclosure dialogs that explain a permission, then sends the user to the matching
 * Android settings screen or runs a caller action. Each Disclosure constant holds the text. ask,
 * confirm and askAccessibility all hand one to show, which builds a scrolling body with a height
 * cap and wires the allow, decline and optional neutral buttons to callbacks. For accessibility
 * requests on installs that Android may restrict, askAccessibility stores a Next record in the
 * shared next field when it leaves for a settings screen. resumed, called from an Activity's
 * onResume, consumes that record once and continues if the service is still off.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * In-app disclosure dialogs shown before Brain Desktop asks for a system
 * permission or opens the matching settings screen.
 */
object PermissionPrompt {

    /**
     * This is the default d for askAccessibility. serviceOn treats every disclosure other than
     * WINKEY as this service and checks only whether TaskbarService.instance is set. As with every
     * constant here, show renders each accesses entry as one bullet and puts next and decline in
     * the summary box.
     */
    val TASKBAR = Disclosure(
        icon = R.drawable.ic_set_taskbar,
        title = "Allow the Brain Desktop Taskbar accessibility service?",
        accesses = listOf(
            "The list of open app windows (app name, window title and position), to show them on the taskbar.",
            "The Close and Pin buttons on a window frame, which it taps when you close, pin or switch a window from the taskbar.",
            "Home, Back, notifications, quick settings, lock screen and power menu, run when you tap those Brain Desktop buttons.",
            "Android quick settings, where it taps the Wi-Fi, Bluetooth or other tile you switch in the Brain Desktop quick panel, behind a still picture of the screen (a Wi-Fi password you enter goes to Android only).",
            "The colour of the top edge of the screen, so the window title bar matches the app."
        ),
        why = "Keeps the taskbar on top of every app, like a PC, and lets you control app windows from it. Brain Desktop uses the Android Accessibility Service API only for this.",
        data = "It does not read what you type and does not save screen content. No data is collected, stored or shared. You can turn it off any time in Settings > Accessibility.",
        next = "Accessibility settings open. Turn on \"Brain Desktop Taskbar\".",
        decline = "The desktop and your apps keep working, with the taskbar on the desktop only."
    )

    /**
     * serviceOn compares against this object with !==, so a caller must pass this exact instance,
     * not an equal copy, to get the enabled-services lookup instead of the taskbar check.
     */
    val WINKEY = Disclosure(
        icon = R.drawable.ic_set_keyboard,
        title = "Allow the Brain Desktop Win key accessibility service?",
        accesses = listOf(
            "Keys of a hardware keyboard: it watches only the Win key and the shortcuts you set, and never blocks other keys.",
            "Copy actions in other apps, after which it reads the clipboard once, for clipboard history and Win+V."
        ),
        why = "Lets the Win key open Start, and your shortcuts and clipboard history work in every app, not only on the desktop.",
        data = "It does not save what you type. Clipboard history stays on this device and can be turned off in Settings. No data is collected, stored or shared. You can turn it off any time in Settings > Accessibility.",
        next = "Accessibility settings open. Turn on \"Brain Desktop Win key\".",
        decline = "Shortcuts and clipboard history still work while Brain Desktop is in front."
    )

    /**
     * Each constant is a fixed object built once. show only reads its fields, so one instance can
     * back any number of dialogs.
     */
    val FILES = Disclosure(
        icon = R.drawable.ic_filemanager,
        title = "Allow access to all files?",
        accesses = listOf(
            "All files and folders on internal storage, SD cards and USB drives (Android \"All files access\")."
        ),
        why = "File Explorer shows, opens, copies, moves, renames and deletes your files and folders, like a desktop file manager.",
        data = "Files stay on your device. Nothing is uploaded, collected or shared.",
        next = "The \"All files access\" screen opens. Turn it on for Brain Desktop.",
        decline = "File Explorer shows no files until you allow it. Everything else keeps working."
    )

    /**
     * The allow step here is Android's own permission prompt rather than a settings screen, and
     * ask can only start an Intent. The allow action therefore has to come from the caller through
     * confirm.
     */
    val WIFI = Disclosure(
        icon = R.drawable.ic_qs_location,
        title = "Allow location for the Wi-Fi list?",
        accesses = listOf(
            "Location permission, only while you use Brain Desktop. Android requires it to list nearby Wi-Fi networks."
        ),
        why = "Shows nearby Wi-Fi networks in the quick panel so you can pick one.",
        data = "Brain Desktop never reads or stores where you are. The network list stays on your device and nothing is sent.",
        next = "Android asks for location. Choose \"While using the app\".",
        decline = "Wi-Fi on/off still works. Pick networks in Android Settings."
    )

    val BT = Disclosure(
        icon = R.drawable.ic_qs_bluetooth,
        title = "Allow access to Bluetooth devices?",
        accesses = listOf(
            "Names and connection state of your paired Bluetooth devices (Android \"Nearby devices\")."
        ),
        why = "Shows your paired devices in the quick panel so you can connect one with a tap.",
        data = "The device list stays on your device. Nothing is collected or sent.",
        next = "Android asks for \"Nearby devices\". Choose \"Allow\".",
        decline = "Bluetooth on/off still works. Connect devices in Android Settings."
    )

    val OVERLAY = Disclosure(
        icon = R.drawable.ic_show_apps,
        title = "Allow display over other apps?",
        accesses = listOf(
            "Android \"Display over other apps\": Brain Desktop draws its Start menu, taskbar menus and panels above app windows."
        ),
        why = "Keeps Start and the quick panel in front, so app windows don't cover them.",
        data = "It shows only Brain Desktop's own menus and never reads other apps' screens. Nothing is collected or sent.",
        next = "The \"Display over other apps\" screen opens. Turn it on for Brain Desktop.",
        decline = "Start still opens, but app windows may cover it."
    )

    /**
     * BRIGHTNESS and ROTATION share their title, access bullet, data and next text through
     * writeSettings; only the icon, why and decline differ.
     */
    val BRIGHTNESS = writeSettings(
        R.drawable.ic_qs_sun,
        why = "Lets the brightness slider in the quick panel change the screen brightness.",
        decline = "The slider won't change brightness. Use Android quick settings instead."
    )

    val ROTATION = writeSettings(
        R.drawable.ic_set_rotate,
        why = "Lets the rotation lock keep every app in the orientation you chose.",
        decline = "The desktop keeps the orientation you chose, but other apps may still rotate."
    )

    val DND = Disclosure(
        icon = R.drawable.ic_qs_dnd,
        title = "Allow Do Not Disturb access?",
        accesses = listOf(
            "Android \"Do Not Disturb access\": turning Do Not Disturb on and off."
        ),
        why = "Lets the Do Not Disturb tile in the quick panel work.",
        data = "Brain Desktop does not read your notifications. Nothing is collected or sent.",
        next = "The \"Do Not Disturb access\" screen opens. Turn on \"Brain Desktop\".",
        decline = "Use Android quick settings to switch Do Not Disturb."
    )

    /**
     * Nothing here returns to the dialog after the settings screen closes, because only
     * accessibility requests are tracked through next. That is why the next text asks the user to
     * tap Update again.
     */
    val INSTALL = Disclosure(
        icon = R.drawable.ic_set_info,
        title = "Allow installing the update?",
        accesses = listOf(
            "Android \"Install unknown apps\" for Brain Desktop."
        ),
        why = "Lets Brain Desktop install the update it downloaded.",
        data = "Only the Brain Desktop update is installed. Nothing is collected or sent.",
        next = "The \"Install unknown apps\" screen opens. Turn it on, then tap Update again.",
        decline = "Brain Desktop keeps the current version."
    )

    /**
     * Builds the shared "Modify system settings" disclosure. The data text is one string joined
     * with +, and allow is left to Disclosure's own default.
     */
    private fun writeSettings(icon: Int, why: CharSequence, decline: CharSequence) = Disclosure(
        icon = icon, title = "Allow changing system settings?",
        accesses = listOf("Android \"Modify system settings\": screen brightness and auto-rotate only."),
        why = why,
        data = "Brain Desktop changes only brightness and rotation, and only when you ask. " +
            "Nothing is collected or sent.",
        next = "The \"Modify system settings\" screen opens. Turn it on for Brain Desktop.",
        decline = decline
    )

    /** The in-app notice shown before Android's uninstall prompt. */
    fun uninstall(label: CharSequence) = Disclosure(
        icon = R.drawable.ic_trash,
        title = "Uninstall $label?",
        accesses = listOf("Android's uninstall screen for $label (permission to request app removal)."),
        why = "You picked Uninstall for this app in Start.",
        data = "Brain Desktop only asks Android to remove the app. Nothing is collected or sent.",
        next = "Android asks you to confirm. The app and its data are removed.",
        decline = "$label stays installed.",
        allow = "Uninstall"
    )

    /**
     * Shows the disclosure, then opens [settings] once the user taps the allow button.
     * [lead] is an optional line shown under the title, and [onDecline] runs if the
     * user declines or cancels instead.
     */
    fun ask(c: Context, d: Disclosure, settings: Intent, lead: CharSequence? = null, onDecline: (() -> Unit)? = null) =
        show(c, d, lead, onAllow = { go(c, settings) }, onDecline = onDecline)

    /** Shows the disclosure and runs [onAllow] when the user allows. */
    fun confirm(c: Context, d: Disclosure, onDecline: (() -> Unit)? = null, onAllow: () -> Unit) =
        show(c, d, lead = null, onAllow = onAllow, onDecline = onDecline)

    /** What [resumed] continues after the dialog opened Accessibility or App info. */
    internal class Next(
        /** True when App info was opened rather than Accessibility. */
        val fromAppInfo: Boolean,
        val lead: CharSequence?,
        val onCancel: (() -> Unit)?,
        val again: Boolean,
        /** Which accessibility service is being asked for. */
        val d: Disclosure,
        val at: Long
    )

    /** Set when the dialog opened a settings screen; consumed by [resumed]. */
    private var next: Next? = null

    /**
     * Asks to turn on an accessibility service. On installs that Android may
     * restrict, the dialog also explains how to allow restricted settings from App info.
     */
    fun askAccessibility(
        c: Context,
        lead: CharSequence?,
        again: Boolean = false,
        instead: Pair<CharSequence, Intent>? = null,
        d: Disclosure = TASKBAR,
        onCancel: (() -> Unit)? = null
    ) {
        // The allow button opens this screen in both branches. go adds FLAG_ACTIVITY_NEW_TASK, so
        // it also starts from a non-Activity context.
        val settings = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // Asked again after returning with the service still off.
        val text = if (again) {
            "Accessibility is still off. If Android said \"App was denied access\", " +
            "follow the steps below."
        } else lead

        // When no restriction is expected, no Next is recorded, so resumed does nothing after the
        // user returns. steps stays null, so the IF ANDROID BLOCKS IT section is not shown.
        if (!mayBeRestricted(c)) {
            show(c, d, text, onAllow = { go(c, settings) }, onDecline = onCancel, instead = instead)
            return
        }

        // Uri.fromParts("package", name, null) builds a package: URI that selects this app's own
        // App info screen.
        val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", c.packageName, null))
        // Remembered so resumed() can continue once the user comes back.
        fun remember(fromAppInfo: Boolean) {
            // Replaces any pending Next. elapsedRealtime keeps the five-minute check in resumed
            // unaffected by wall-clock changes.
            next = Next(fromAppInfo, lead, onCancel, again, d, SystemClock.elapsedRealtime())
        }
        // remember runs only when go returns true. If the settings screen fails to start, no new
        // Next is stored.
        show(c, d, text, onAllow = { if (go(c, settings)) remember(false) }, onDecline = onCancel,
            instead = instead,
            // App info is opened only from the dialog's own button.
            steps = { if (go(c, appInfo)) remember(true) })
    }

    /** Call from onResume: continues where the dialog left off while the service is still off. */
    fun resumed(a: Activity) {
        // The record is cleared before any check, so each remembered step drives at most one
        // follow-up, even on the early returns below.
        val n = next ?: return
        next = null
        if (serviceOn(a, n.d)) return          // switched on, the dialog is done
        // Only within five minutes of leaving the dialog.
        if (SystemClock.elapsedRealtime() - n.at > 5 * 60 * 1000L) return
        // Opening Accessibility from here stores no new Next, so coming back from that screen ends
        // the flow. runCatching absorbs a start that fails. The Activity's own startActivity is
        // used, so no NEW_TASK flag is added.
        if (n.fromAppInfo) {
            // Back from App info: open Accessibility so the service can be turned on.
            runCatching {
                a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        } else if (!n.again) {
            askAccessibility(a, n.lead, again = true, d = n.d, onCancel = n.onCancel)
        }
    }

    internal fun serviceOn(c: Context, d: Disclosure): Boolean {
        // The Win key service is a separate accessibility service, so the
        // taskbar running says nothing about it.
        if (d !== WINKEY) return TaskbarService.instance != null
        // ENABLED_ACCESSIBILITY_SERVICES holds flattened component names separated by ':'. This
        // package's WinKeyService is matched exactly against each entry.
        val mine = ComponentName(c, WinKeyService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(c.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        // A missing setting becomes "" through orEmpty. Split, that gives [""], which never
        // matches, so the result is false.
        return enabled.split(':').any { it == mine }
    }

    /**
     * Whether Android may block the accessibility screen for this install:
     * on Android 13 and later, true unless the app came from an app store,
     * and also when the install source cannot be read.
     */
    private fun mayBeRestricted(c: Context): Boolean {
        // Below API 33 nothing counts as restricted, and the API 33 packageSource field is never
        // read.
        if (Build.VERSION.SDK_INT < 33) return false
        // Any exception while reading the install source falls through to getOrDefault(true),
        // which treats the install as restricted.
        return runCatching {
            val code = c.packageManager
                .getInstallSourceInfo(c.packageName).packageSource
            // Every source other than the store constant counts as restricted, including an
            // unspecified source.
            code != PackageInstaller.PACKAGE_SOURCE_STORE
        }.getOrDefault(true)
    }

    /**
     * Returns false instead of throwing when the start fails. addFlags changes the passed Intent
     * itself, so a caller reusing it keeps FLAG_ACTIVITY_NEW_TASK.
     */
    internal fun go(c: Context, i: Intent): Boolean = runCatching {
        c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess

    /**
     * Builds and shows the dialog. onAllow runs from the positive button, onDecline from the
     * negative button or a cancel, and steps from the Open App info link. instead adds a neutral
     * button that starts its Intent.
     */
    private fun show(c: Context, d: Disclosure, lead: CharSequence?, onAllow: () -> Unit,
                     onDecline: (() -> Unit)?, instead: Pair<CharSequence, Intent>? = null,
                     steps: (() -> Unit)? = null) {
        // From an Activity the dialog uses its window; from the accessibility
        // service an accessibility overlay; otherwise an app overlay, which
        // needs the overlay permission. Without it, show a toast and go on.
        val own = c is Activity
        // A null type leaves an Activity's dialog window at its default type.
        val type = when {
            own -> null
            c is android.accessibilityservice.AccessibilityService ->
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            // Without overlay permission there is no dialog. The toast shows the title and why,
            // then onAllow runs at once, so the allow action goes ahead and onDecline never runs.
            !android.provider.Settings.canDrawOverlays(c) -> {
                android.widget.Toast.makeText(
                    c, android.text.TextUtils.concat(d.title, "\n", d.why),
                    android.widget.Toast.LENGTH_LONG).show()
                onAllow()
                return
            }
            else -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        // The dark palette and the dark dialog theme are chosen together from this flag.
        val night = (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val t = if (night) DARK else LIGHT
        val dm = c.resources.displayMetrics
        // Short screens get tighter spacing, and the summary scrolls with the text.
        val compact = dm.heightPixels < dp(dm, 520)

        // dlg is assigned when the dialog is created further down. The Open App info listener
        // reads it only at click time, when it is already set.
        var dlg: AlertDialog? = null
        val content = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // Less top padding on short screens.
            val sideDp = 24
            // For example, a compact screen gets 16 dp top padding against 24 dp on the sides;
            // other screens get 24 dp all round.
            val topDp = if (compact) 16 else sideDp
            setPadding(dp(dm, sideDp), dp(dm, topDp), dp(dm, sideDp), dp(dm, 8))
        }

        // Title row: the permission icon in a tinted circle, then the title.
        content.addView(LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(c).apply {
                setImageResource(d.icon)
                imageTintList = ColorStateList.valueOf(t.accent)
                val pad = dp(dm, 11)
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Keeps the accent's RGB and replaces its alpha byte with 0x2E (46/255, about
                    // 18%). For example, 0xFF2563EB becomes 0x2E2563EB, a faint tinted circle.
                    setColor((t.accent and 0x00FFFFFF) or 0x2E000000)
                }
            }, LinearLayout.LayoutParams(dp(dm, if (compact) 36 else 48), dp(dm, if (compact) 36 else 48)))
            // A width of 0 with weight 1 lets the title take all the width the icon leaves,
            // wrapping long titles beside it.
            addView(styledText(c, dm, d.title, if (compact) 18f else 20f, t.title, topDp = 0, bold = true)
                .apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { marginStart = dp(dm, 16) }
                })
        })

        // This is the again text when askAccessibility passes it. It sits between the title row
        // and the first section.
        if (lead != null) {
            content.addView(styledText(c, dm, lead, 15f, t.body, topDp = 16))
        }
        // One bullet per access.
        content.addView(sectionLabel(t, compact, c, dm, "WHAT IT ACCESSES"))
        for (a in d.accesses) {
            val bullet = android.text.SpannableString(a)
            // Each BulletSpan covers its whole string, with an accent-coloured bullet and a 10 dp
            // gap, so a long item wraps with the bullet hanging.
            bullet.setSpan(
                android.text.style.BulletSpan(dp(dm, 10), t.accent),
                0, bullet.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            content.addView(styledText(c, dm, bullet, 15f, t.body, topDp = 6))
        }
        // why and data each get one plain paragraph under their label.
        content.addView(sectionLabel(t, compact, c, dm, "WHAT IT IS FOR"))
        content.addView(styledText(c, dm, d.why, 15f, t.body, topDp = 6))
        content.addView(sectionLabel(t, compact, c, dm, "YOUR DATA"))
        content.addView(styledText(c, dm, d.data, 15f, t.body, topDp = 6))

        // How to allow restricted settings when Android blocks the service;
        // the button opens the App info screen where the setting lives.
        if (steps != null) {
            // This section appears only when steps is non-null, which happens only in
            // askAccessibility's restricted branch.
            content.addView(sectionLabel(t, compact, c, dm, "IF ANDROID BLOCKS IT"))
            content.addView(styledText(c, dm,
                "If Android says \"App was denied access\", it is blocking apps " +
                "installed from an APK file:\n" +
                "1) Tap Close on that message.\n" +
                "2) Tap Open App info below, then the ⋮ menu at the top right > " +
                "Allow restricted settings.\n" +
                "3) Come back: Accessibility opens. Turn the service on.",
                15f, t.body, topDp = 6))
            // The 48 dp minHeight keeps the link a full touch target even though its text is one
            // line.
            content.addView(styledText(c, dm, "Open App info", 15f, t.accent, topDp = 4, bold = true).apply {
                minHeight = dp(dm, 48)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(dm, 4), 0, dp(dm, 4), 0)
                // The ripple has no content layer and uses a rounded-rect mask, so it is drawn
                // only on touch. Its colour is the accent at alpha 0x33 (51/255, about 20%).
                background = RippleDrawable(ColorStateList.valueOf((t.accent and 0x00FFFFFF) or 0x33000000),
                    null, roundRect(dm, t.bg, 8))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                setOnClickListener {
                    // dismiss does not fire the cancel listener, so leaving through this link
                    // never runs onDecline before steps.
                    dlg?.dismiss()
                    steps()
                }
            })
        }

        // What happens next and what declining costs, as a boxed summary.
        val summary = android.text.SpannableStringBuilder()
        // The summary has two lines, each a bold label followed by the Disclosure text.
        addLine(summary, t, "If you allow: ", d.next)
        summary.append("\n")
        addLine(summary, t, "If you decline: ", d.decline)
        // styledText always sets LinearLayout.LayoutParams, so the cast on the next line holds.
        val box = styledText(c, dm, summary, 14f, t.body, topDp = 0).apply {
            background = roundRect(dm, t.box, 12)
            val vPad = dp(dm, if (compact) 8 else 12)
            setPadding(dp(dm, 14), vPad, dp(dm, 14), vPad)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dp(dm, 24), dp(dm, 8), dp(dm, 24), dp(dm, 4))
        }
        // Short screens: the summary scrolls with the text instead of staying below it.
        if (compact) {
            // When compact, the box sits inside the already padded content. These margins
            // therefore replace the 24 dp side margins with 0.
            val gap = box.layoutParams as LinearLayout.LayoutParams
            gap.setMargins(0, dp(dm, 16), 0, dp(dm, 8))
            // On compact screens the box scrolls with the text. Otherwise it is added to body
            // below the scroll view so it stays visible.
            content.addView(box)
        }

        val margin = dp(dm, if (compact) 8 else 16)
        // In multi-window mode no taskbar clearance is kept.
        val cramped = (c as? Activity)?.isInMultiWindowMode == true
        // Room for the taskbar, at the top and at the bottom.
        val clearance = if (cramped) 0 else WindowChrome.taskbarHeight(c) + dp(dm, if (compact) 4 else 16)
        // Extra room in multi-window mode.
        val crampedSlack = if (cramped) dp(dm, 40) else 0
        // For example, at density 2 with a 1600 px screen and a 96 px taskbar, the screen is not
        // compact (the limit is 1040 px). margin is 32 and clearance is 128, so maxH = max(320,
        // 1600 − 256 − 0 − 64 − 128) = 1152 px. The 160 dp floor keeps some text visible on tiny
        // screens.
        val maxH = maxOf(dp(dm, 160),
            dm.heightPixels - 2 * clearance - crampedSlack - 2 * margin - dp(dm, 64))
        // The text scrolls, so the summary and the buttons below stay visible.
        val scroll = ScrollView(c).apply {
            // The fading edges and a scrollbar that never fades show that more text lies above or
            // below.
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(dp(dm, 32))
            setScrollbarFadingEnabled(false)
            addView(content)
        }
        // Caps the dialog body at maxH.
        val body = object : LinearLayout(c) {
            // Turns any height spec into AT_MOST of at most maxH. The body then wraps short
            // content but never grows taller than the cap.
            override fun onMeasure(w: Int, h: Int) {
                val mode = MeasureSpec.getMode(h)
                // For example, an EXACTLY 2000 spec with maxH 1152 becomes AT_MOST 1152. An
                // UNSPECIFIED spec becomes AT_MOST maxH.
                val height = if (mode == MeasureSpec.UNSPECIFIED) maxH
                             else minOf(maxH, MeasureSpec.getSize(h))
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            // Weight 1 lets LinearLayout shrink the scroll view when content and box together
            // exceed the cap, so the box keeps its full height.
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (!compact) addView(box)
        }
        // The dialog's theme is chosen from the same night flag as the palette, so the buttons and
        // background match.
        val theme = if (night) android.R.style.Theme_Material_Dialog_Alert
                    else android.R.style.Theme_Material_Light_Dialog_Alert
        val builder = AlertDialog.Builder(c, theme)
            .setView(body)
            .setPositiveButton(d.allow) { _, _ -> onAllow() }
            .setNegativeButton(R.string.decline) { _, _ -> onDecline?.invoke() }
        // go's result is ignored here, and the dialog closes whether or not the screen opened.
        if (instead != null) builder.setNeutralButton(instead.first) { _, _ -> go(c, instead.second) }
        // Back or another cancel runs the same onDecline as the negative button. Outside taps are
        // turned off on the next line.
        val dialog = builder.setOnCancelListener { onDecline?.invoke() }.create().also { dlg = it }
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            // The window type is set before show, while the window has not yet been added.
            if (type != null) setType(type)
            // Rounded background, inset from the top and bottom by the margin.
            setBackgroundDrawable(android.graphics.drawable.InsetDrawable(
                roundRect(dm, t.bg, 20), 0, margin, 0, margin))
        }
        // getButton returns the buttons only after show has created them, so the styling below
        // must come after this call.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            isAllCaps = false
            setTextColor(t.onAccent)
            setTypeface(typeface, Typeface.BOLD)
            // The positive button becomes a rounded accent fill inset by 4 dp top and bottom, so
            // it is shorter than the button bar. Its ripple uses onAccent at alpha 0x33.
            background = RippleDrawable(ColorStateList.valueOf((t.onAccent and 0x00FFFFFF) or 0x33000000),
                android.graphics.drawable.InsetDrawable(roundRect(dm, t.accent, 20), 0, dp(dm, 4), 0, dp(dm, 4)), null)
            setPadding(dp(dm, 20), 0, dp(dm, 20), 0)
            (layoutParams as? LinearLayout.LayoutParams)?.also {
                // Reassigning layoutParams applies the changed margin, since editing the object
                // alone does not request a layout.
                it.setMarginStart(dp(dm, 8)); layoutParams = it
            }
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
            isAllCaps = false; setTextColor(t.body)
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
            isAllCaps = false; setTextColor(t.accent)
        }
        // Width: the screen less 32 dp, at most 560 dp (640 dp on short screens).
        dialog.window?.setLayout(minOf(dm.widthPixels - dp(dm, 32), dp(dm, if (compact) 640 else 560)),
            LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Colours for the dialog: bg is the window fill, box is the summary panel, and onAccent is the
     * text on the accent-filled allow button.
     */
    private class Palette(val bg: Int, val title: Int, val body: Int, val accent: Int,
                          val onAccent: Int, val box: Int)

    /**
     * Used when the system is in night mode.
     */
    private val DARK = Palette(bg = 0xFF2B2B2B.toInt(), title = 0xFFFFFFFF.toInt(),
        body = 0xFFDDDDDD.toInt(), accent = 0xFF60CDFF.toInt(), onAccent = 0xFF111111.toInt(),
        box = 0xFF363636.toInt())
    /**
     * Used in every other UI mode, including when night mode is undefined.
     */
    private val LIGHT = Palette(bg = 0xFFFFFFFF.toInt(), title = 0xFF111111.toInt(),
        body = 0xFF333333.toInt(), accent = 0xFF2563EB.toInt(), onAccent = 0xFFFFFFFF.toInt(),
        box = 0xFFF2F4F7.toInt())

    /**
     * Truncates toward zero. For example, 10 dp at density 2.625 is 26.25, which gives 26 px.
     */
    private fun dp(dm: android.util.DisplayMetrics, v: Int) = (v * dm.density).toInt()

    /**
     * A solid rectangle with all corners rounded by radiusDp, converted to px.
     */
    private fun roundRect(dm: android.util.DisplayMetrics, color: Int, radiusDp: Int) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(dm, radiusDp).toFloat() }

    private fun styledText(c: Context, dm: android.util.DisplayMetrics, s: CharSequence,
                           size: Float, color: Int, topDp: Int, bold: Boolean = false) =
        TextView(c).apply {
            // textSize is in sp, and line spacing is 1.15 times the normal height.
            text = s; textSize = size; setTextColor(color); setLineSpacing(0f, 1.15f)
            // Passing the current typeface keeps its font family and only adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(dm, topDp) }
        }

    /**
     * Section headers are 12 sp bold accent text with wide letter spacing. They get 20 dp above
     * them, or 14 dp on compact screens.
     */
    private fun sectionLabel(t: Palette, compact: Boolean, c: Context,
                             dm: android.util.DisplayMetrics, s: String) =
        styledText(c, dm, s, 12f, t.accent, topDp = if (compact) 14 else 20, bold = true).apply {
            letterSpacing = 0.08f
        }

    /**
     * Appends a bold label and its value to b. Only the label gets the bold and title-coloured
     * spans.
     */
    private fun addLine(b: android.text.SpannableStringBuilder, t: Palette, label: String, value: CharSequence) {
        val start = b.length
        b.append(label)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the value appended next from taking on the label's style.
        // For example, "If you allow: " on an empty builder gets spans over 0..14, and the value
        // starts plain at 14.
        b.setSpan(android.text.style.StyleSpan(Typeface.BOLD), start, b.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(android.text.style.ForegroundColorSpan(t.title), start, b.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.append(value)
    }
}
