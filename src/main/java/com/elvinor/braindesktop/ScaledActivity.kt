/*
 * Scales the whole UI by rewriting the density in the base context before the activity attaches,
 * then keeps orientation, system bars and content padding in step with the window. The focus,
 * multi-window and subclass calls all lead into applySystemBars, which reads Prefs each time, so a
 * changed preference shows on the next focus. MainActivity still gets density scaling and nav-bar
 * handling, but skips orientation, full-screen, padding and taskbar reporting.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Applies the configurable UI scale by overriding the density in
 * attachBaseContext, and manages system bars and the display cutout for
 * every activity except MainActivity.
 */
abstract class ScaledActivity : AppCompatActivity() {

  override fun attachBaseContext(newBase: Context) {
    val scale = Prefs.scale(newBase)
    // The scale is a percentage, and at 100 the original context is used unchanged.
    if (scale == 100) {
      super.attachBaseContext(newBase)
      return
    }
    val cfg = Configuration(newBase.resources.configuration)
    // Multiplying before dividing keeps integer precision: 420 dpi at 75 gives 315. The floor of
    // 60 stops very small scales from collapsing the density, so 160 dpi at 30 gives 48 and is
    // raised to 60.
    cfg.densityDpi = (cfg.densityDpi * scale / 100).coerceAtLeast(60)
    super.attachBaseContext(newBase.createConfigurationContext(cfg))
  }

  override fun onResume() {
    super.onResume()
    // Re-assert the configured orientation; MainActivity is skipped here.
    if (this !is MainActivity) requestedOrientation = Prefs.screenOrientation(this)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Re-assert system bars whenever the window regains focus.
    if (hasFocus) applySystemBars()
    if (hasFocus && this !is MainActivity) {
      // Only on the default display: pass this window's on-screen bounds to the
      // taskbar service.
      if (windowManager.defaultDisplay.displayId != android.view.Display.DEFAULT_DISPLAY) return
      // getLocationOnScreen fills this array with the decor view's top-left screen position, and
      // adding the decor's width and height gives the window's bounds. When getInstance returns
      // null, nothing is sent.
      val loc = IntArray(2)
      val decor = window.decorView
      decor.getLocationOnScreen(loc)
      TaskbarService.getInstance()?.lowerLmo(
        Rect(loc[0], loc[1], loc[0] + decor.width, loc[1] + decor.height)
      )
    }
  }

  // Re-assert system bars when entering/exiting multi-window mode.
  override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
    applySystemBars()
  }

  /**
   * Full-screen mode for non-main activities outside multi-window: hide the
   * status bar and draw into the display-cutout region. MainActivity opts out.
   * The navigation bar follows the "hide nav" preference in every case.
   */
  protected fun applySystemBars() {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    // Hidden bars can be revealed temporarily by swiping.
    controller.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

    val isMain = this is MainActivity
    // Never go full-screen while in multi-window mode.
    val fullscreen = !isMain && !isInMultiWindowMode

    // Let the window draw into the cutout/notch area while full-screen.
    if (fullscreen && Build.VERSION.SDK_INT >= 30 &&
        window.attributes.layoutInDisplayCutoutMode !=
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
      // Assigning the attributes back is what applies the changed cutout mode to the window; the
      // inequality check avoids reassigning when it is already set.
      window.attributes = window.attributes.apply {
        layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
      }
    }

    if (!isMain) {
      // Full-screen windows draw edge-to-edge and only pad for the navigation
      // bar and IME; otherwise pad for system bars, cutout and IME.
      val edgeToEdge = fullscreen
      WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge)
      // This replaces any earlier listener on the content view, so repeated calls from focus
      // changes do not stack handlers.
      ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
        val sys = if (edgeToEdge)
          insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())
        else
          insets.getInsets(WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
        // Top padding is zero when edge-to-edge because the status bar is hidden there and content
        // may fill the top edge.
        v.setPadding(sys.left, if (edgeToEdge) 0 else sys.top, sys.right, sys.bottom)
        // The insets are returned unconsumed so child views still receive them.
        insets
      }
      // This makes the listener run now with the current insets instead of waiting for the next
      // inset change.
      ViewCompat.requestApplyInsets(findViewById(android.R.id.content))
    }

    // Status bar: hidden while full-screen; otherwise shown if the preference
    // asks for it or the desktop style is "mac".
    if (fullscreen) controller.hide(WindowInsetsCompat.Type.statusBars())
    else {
      val keepStatus = Prefs.showStatusBar(this) ||
          Prefs.desktopStyle(this) == "mac"
      if (keepStatus) controller.show(WindowInsetsCompat.Type.statusBars())
      else controller.hide(WindowInsetsCompat.Type.statusBars())
    }

    // This runs for MainActivity as well, regardless of full-screen or multi-window state.
    if (Prefs.hideNav(this)) controller.hide(WindowInsetsCompat.Type.navigationBars())
    else controller.show(WindowInsetsCompat.Type.navigationBars())
  }
}
