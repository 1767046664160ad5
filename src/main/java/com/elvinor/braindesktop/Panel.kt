/*
 * Builds a titled dialog around a caller-supplied body view, sized to the desktop work area and
 * styled from `OsMenu.look`. The constructor stacks the title, the body and a shared footer in a
 * vertical root. It then sets up the window and calls `onClose` on dismissal. `button` adds
 * actions to that footer, and `show` displays the dialog, returning false instead of throwing if
 * that fails.
 */
package com.elvinor.braindesktop

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Compact dialog surface for the desktop: a title, a caller-supplied body view and
 * a footer row of action buttons added through [button]. Outside taps dismiss it.
 */
class Panel(
    val c: Context,
    title: String,
    body: View,
    nearTaskbar: Boolean,
    onClose: () -> Unit
) {
    val look = OsMenu.look(c)
    private val density = c.resources.displayMetrics.density
    val dialog = Dialog(c)
    private val footer = LinearLayout(c).apply {
        gravity = Gravity.END
        setPadding(dp(8), dp(4), dp(8), dp(8))
    }

    init {
        val area = WindowChrome.workArea(c)
        val root = object : LinearLayout(c) {
            // Keep panels inside the usable work area even when their content is taller.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // The AT_MOST cap keeps the root within the work area minus 16dp. For example, a
                // 1000px-tall area at density 2 caps the height at 968px.
                val max = View.MeasureSpec.makeMeasureSpec(
                    area.height() - dp(16),
                    View.MeasureSpec.AT_MOST
                )
                super.onMeasure(widthMeasureSpec, max)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
        }

        root.addView(TextView(c).apply {
            text = title
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(look.fg)
            setPadding(dp(20), dp(16), dp(20), dp(8))
        })
        // Zero height with weight 1 gives the body only the space left after the title and footer,
        // so a tall body shrinks inside the capped root instead of pushing the footer out.
        root.addView(
            body,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        )
        root.addView(footer)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        // Runs for every dismissal, including the outside taps enabled on the line above.
        dialog.setOnDismissListener { onClose() }

        dialog.window?.apply {
            // Look for the taskbar service in the whole context-wrapper chain.
            val overService = generateSequence(c) { (it as? ContextWrapper)?.baseContext }
                .any { it is TaskbarService }
            // The window gets the accessibility overlay type only when `c`, or a context it wraps,
            // is the `TaskbarService`.
            if (overService) {
                setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
            }
            setBackgroundDrawable(GradientDrawable().apply {
                cornerRadius = look.radius * density
                setColor(look.bg)
                setStroke(1, look.border)
            })
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Height wraps the content; the root's measure hook bounds tall content.
            setLayout(minOf(dp(440), area.width() - dp(16)), WindowManager.LayoutParams.WRAP_CONTENT)
            if (nearTaskbar) {
                // The attributes are copied, adjusted by `nearTray`, then assigned back so the
                // window picks up the new position.
                val lp = attributes
                WindowChrome.nearTray(c, lp, dp(8))
                attributes = lp
            }
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.systemBarsBehavior = WindowInsetsControllerCompat
                .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // The status bar stays visible if the preference asks for it or the desktop style is
            // "mac".
            if (!Prefs.showStatusBar(c) && Prefs.desktopStyle(c) != "mac") {
                controller.hide(WindowInsetsCompat.Type.statusBars())
            }
            if (Prefs.hideNav(c)) {
                controller.hide(WindowInsetsCompat.Type.navigationBars())
            }
        }
    }

    /**
     * The conversion truncates toward zero, so 8dp at density 1.5 gives 12px and 1dp at density
     * 1.75 gives 1px.
     */
    fun dp(v: Int) = (v * density).toInt()

    fun button(label: String, click: () -> Unit): TextView {
        val b = TextView(c).apply {
            text = label
            textSize = 14f
            setTextColor(look.fg)
            gravity = Gravity.CENTER
            minWidth = dp(72)
            setPadding(dp(12), 0, dp(12), 0)
            background = hover()
            isFocusable = true
            setOnClickListener { click() }
        }
        // Buttons appear in call order and are right-aligned by the footer's END gravity. Each is
        // 36dp tall with a 4dp start margin.
        footer.addView(b, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply {
            marginStart = dp(4)
        })
        return b
    }

    fun hover() = OsMenu.hover(look, density)

    /**
     * Removes the list dividers and uses the same hover drawable as the footer buttons for the row
     * selector.
     */
    fun styleList(l: ListView) {
        l.divider = null
        l.selector = hover()
    }

    /**
     * Any exception from `dialog.show()` is caught and reported as false.
     */
    fun show(): Boolean = runCatching { dialog.show() }.isSuccess
}
