/*
 * Keeps the user's keyboard shortcuts as a JSON array in the app's files directory, matches key
 * events against them, and launches the bound file, URL, app or builtin action. list parses the
 * file only when its modification time changes. save writes it and clears the cache stamp so the
 * next list rereads it. find and conflict both read through list, and conflict uses title to name
 * the shortcut that already holds a combo. run dispatches on the action and turns any failure into
 * a toast.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.widget.Toast

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-defined keyboard shortcuts, stored in shortcuts.json. An item either runs everywhere
 * or only while Brain Desktop's window is focused.
 */
object Shortcuts {

  /**
   * Bit flags that are combined with or. find compares the whole mask for equality, so
   * Ctrl+Shift+S (0x5) never matches an item saved as Ctrl+S (0x1).
   */
  const val CTRL = 0x1; const val ALT = 0x2; const val SHIFT = 0x4; const val META = 0x8

  data class Item(
    val key: Int,
    val mods: Int,
    /** "file" (target = absolute path), "url" (ACTION_VIEW), "app", or otherwise a builtin. */
    val action: String,
    /** File path, URL, package name, or a builtin name (see [BUILTINS]). */
    val target: String,
    /** Run even while another app is in front. */
    val everywhere: Boolean,
    val enabled: Boolean = true,
  )

  /** Builtin targets and their display names. */
  val BUILTINS = linkedMapOf(
    "files" to "File Explorer",
    "start" to "Start menu",
    "desktop" to "Show desktop",
    "screenshot" to "Screenshot",
    "lock" to "Lock screen",
  )

  /** Combos reserved by the system or most apps, with the reason shown to the user. */
  private val RESERVED: Map<Pair<Int, Int>, String> = (
    mapOf(
      (META to KeyEvent.KEYCODE_E) to "Win+E opens File Explorer",
      (META to KeyEvent.KEYCODE_L) to "Win+L locks the screen",
      (META to KeyEvent.KEYCODE_V) to "Win+V opens the clipboard",
      (META to KeyEvent.KEYCODE_TAB) to "Win+Tab opens Task View",
      (ALT to KeyEvent.KEYCODE_TAB) to "Alt+Tab switches apps",
      (ALT to KeyEvent.KEYCODE_F4) to "Alt+F4 closes the app",
      (META to KeyEvent.KEYCODE_SPACE) to "Win+Space switches the keyboard language",
    ) + listOf(
      KeyEvent.KEYCODE_C to "copy", KeyEvent.KEYCODE_X to "cut", KeyEvent.KEYCODE_V to "paste",
      KeyEvent.KEYCODE_Z to "undo", KeyEvent.KEYCODE_Y to "redo", KeyEvent.KEYCODE_A to "select all",
      KeyEvent.KEYCODE_S to "save", KeyEvent.KEYCODE_F to "find",
    ).associate { (CTRL to it.first) to "Ctrl+${KeyEvent.keyCodeToString(it.first).removePrefix("KEYCODE_")} is ${it.second} in most apps" }
  )

  private fun file(c: Context) = File(c.filesDir, "shortcuts.json")

  @Volatile private var cache: List<Item> = emptyList()
  /**
   * -1 never equals a real mtime or the 0 used for a missing file, so the first call to list
   * always parses. save sets it back to -1 to force a reread.
   */
  @Volatile private var cacheAt = -1L

  /** Cached, cheap to call per keypress — keyed on the file's mtime. */
  fun list(c: Context): List<Item> {
    val f = file(c)
    // With no file, at is 0: the first call fails to read, caches an empty list and stores 0, so
    // later calls skip parsing until the file appears.
    val at = if (f.exists()) f.lastModified() else 0L
    if (at != cacheAt) {
      // Any failure drops the whole list to empty, not just the bad entry: malformed JSON, or an
      // object missing key, mods, action or target. A missing everywhere flag reads as false and a
      // missing enabled flag as true.
      cache = runCatching {
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map { val o = arr.getJSONObject(it)
          Item(o.getInt("key"), o.getInt("mods"), o.getString("action"), o.getString("target"),
            o.optBoolean("everywhere"), o.optBoolean("enabled", true)) }
      }.getOrDefault(emptyList())
      cacheAt = at
    }
    return cache
  }

  fun save(c: Context, items: List<Item>) {
    val arr = JSONArray()
    for (it in items) arr.put(JSONObject().put("key", it.key).put("mods", it.mods)
      .put("action", it.action).put("target", it.target)
      .put("everywhere", it.everywhere).put("enabled", it.enabled))
    val f = file(c); val tmp = File(f.path + ".tmp")
    tmp.writeText(arr.toString()); tmp.renameTo(f)
    // This forces a reparse even if the new file's mtime equals the cached one, for example when
    // two saves fall within the clock's resolution.
    cacheAt = -1L
  }

  /** Modifier bitmask of the modifiers currently held in an event. */
  fun mods(e: KeyEvent): Int = (if (e.isCtrlPressed) CTRL else 0) or
    (if (e.isAltPressed) ALT else 0) or (if (e.isShiftPressed) SHIFT else 0) or
    (if (e.isMetaPressed) META else 0)

  fun isModifier(key: Int) = KeyEvent.isModifierKey(key)

  /** "Ctrl+Shift+S" / "Win+1" style label for a combo. */
  fun combo(key: Int, mods: Int): String {
    val sb = StringBuilder()
    if (mods and CTRL != 0) sb.append("Ctrl+")
    if (mods and ALT != 0) sb.append("Alt+")
    if (mods and SHIFT != 0) sb.append("Shift+")
    if (mods and META != 0) sb.append("Win+")
    // For example, KEYCODE_DPAD_LEFT becomes "LEFT" and then "Left". Modifiers are always written
    // in the order Ctrl, Alt, Shift, Win, so CTRL or SHIFT with KEYCODE_S gives "Ctrl+Shift+S".
    var k = KeyEvent.keyCodeToString(key).removePrefix("KEYCODE_")
      .removePrefix("DPAD_")
    k = k.lowercase().replaceFirstChar { it.uppercase() }
    return sb.append(k).toString()
  }

  /** Human title for a shortcut. */
  fun title(c: Context, it: Item): String = when (it.action) {
    "file" -> "Open ${File(it.target).name}"
    "url" -> "Open ${it.target}"
    "app" -> "Open " + (StartMenu.builtins(c).find { a -> a.packageName == it.target }?.label
      ?: runCatching { c.packageManager.getApplicationLabel(
        c.packageManager.getApplicationInfo(it.target, 0)).toString() }.getOrDefault(it.target))
    else -> BUILTINS[it.target] ?: it.target
  }

  /** The shortcut handling this key event, or null (modifier-only, no modifier, or no match). */
  fun find(c: Context, e: KeyEvent, everywhereOnly: Boolean): Item? {
    // Pressing Ctrl on its own arrives with a modifier keyCode. It is ignored so that only the
    // final non-modifier key can trigger a shortcut.
    if (isModifier(e.keyCode)) return null
    val m = mods(e)
    // Shift alone does not count, so Shift+A stays ordinary typing.
    if (m and (CTRL or ALT or META) == 0) return null   // plain typing is never a shortcut
    // The first match in file order wins when combos are duplicated. With everywhereOnly set, only
    // items marked everywhere can match.
    return list(c).firstOrNull {
      it.enabled && it.key == e.keyCode && it.mods == m && (it.everywhere || !everywhereOnly) }
  }

  /** Why this combo can't be bound, or null when it's free ([skip] = the row being edited). */
  fun conflict(c: Context, key: Int, mods: Int, skip: Item?): String? {
    // Disabled items still claim their combo. skip is compared by data-class equality, so an
    // identical duplicate row is skipped too. A user binding is reported before any reserved
    // combo.
    list(c).firstOrNull { it != skip && it.key == key && it.mods == mods }
      ?.let { return "Already used by \"${title(c, it)}\"" }
    return RESERVED[mods to key]
  }

  fun run(c: Context, it: Item, svc: AccessibilityService?, start: () -> Unit) {
    if (ShutDown.onDisk(c)) return
    // Exceptions from any branch, such as no activity handling the URL, end in the generic toast.
    try { when (it.action) {
      "file" -> File(it.target).let { f ->
        when {
          // Directories open in the file explorer, other existing paths go to the file opener, and
          // a missing path only shows a toast.
          f.isDirectory -> Taskbar.openFiles(c, f)
          f.exists() -> FileManagerActivity.openFile(c, f)
          else -> toast(c, "File not found")
        }
      }
      "url" -> c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.target))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      "app" -> Taskbar.resolve(c, it.target)?.let { app -> Taskbar.open(c, app) }
        ?: toast(c, "App not installed")
      else -> when (it.target) {
        "files" -> Taskbar.openFiles(c, null)
        "start" -> start()
        "desktop" -> MainActivity.showDesktop(c)
        "screenshot", "lock" -> {
          // Both global actions need API 28 and the accessibility service to be enabled.
          val conn = svc ?: TaskbarService.instance
          val action = if (it.target == "lock")
            AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
          else AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT
          // The SDK check comes first, so performGlobalAction is never called below API 28. A
          // false result from it shows the same toast.
          if (Build.VERSION.SDK_INT < 28 || conn == null || !conn.performGlobalAction(action))
            toast(c, "Needs Brain Desktop in Accessibility settings")
        }
      }
    } } catch (e: Throwable) { toast(c, "Could not open it") }
  }

  private fun toast(c: Context, msg: String) =
    Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
}
