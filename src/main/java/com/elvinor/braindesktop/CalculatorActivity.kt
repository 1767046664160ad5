/*
 * Builds a calculator screen whose keys are generated in code from a label grid, while all
 * arithmetic is left to CalcEngine. Every input ends up as a label string passed to press, whether
 * it comes from a tapped key or a hardware key translated by keyFor and handled by handleKey.
 * press calls the engine and then refresh, which copies the engine's display and expression into
 * the two TextViews. The engine instance is the only state: it is saved as a Serializable in
 * onSaveInstanceState and restored in onCreate before the first refresh.
 */
package com.elvinor.braindesktop

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

/**
 * Calculator: TextViews show the value/expression, the buttons form a
 * 6x4 grid weighted to the screen. Maths is [CalcEngine]'s.
 */
class CalculatorActivity : ScaledActivity() {

    /**
     * A var so onCreate can swap in the restored engine, which must happen before the first
     * refresh.
     */
    private var calc = CalcEngine()
    private lateinit var display: TextView
    private lateinit var expression: TextView

    companion object {
        private const val STATE = "calc"

        // Key labels, row by row.
        private val ROWS = listOf(
            listOf("%", "CE", "C", "⌫"),
            listOf("1/x", "x²", "√x", "÷"),
            listOf("7", "8", "9", "×"),
            listOf("4", "5", "6", "−"),
            listOf("1", "2", "3", "+"),
            listOf("±", "0", ".", "="),
        )

        // Screen-reader names; the rest read themselves.
        private val SPOKEN = mapOf(
            "%" to "Percent", "CE" to "Clear entry", "C" to "Clear",
            "⌫" to "Backspace", "1/x" to "Reciprocal", "x²" to "Square",
            "√x" to "Square root", "÷" to "Divide", "×" to "Multiply",
            "−" to "Minus", "+" to "Plus", "=" to "Equals",
            "±" to "Positive negative", "." to "Decimal point",
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the entry is missing, is not a CalcEngine, or fails to deserialize, the result is
        // null and the fresh engine from the field initializer stays.
        runCatching { savedInstanceState?.getSerializable(STATE) as? CalcEngine }.getOrNull()?.let { calc = it }

        // Real keyboard presses: a focused child's key events reach the
        // parent's pre-IME dispatch first, where number keys, operators,
        // Enter and Backspace drive the same key presses the on-screen
        // buttons do.
        val root = object : android.widget.FrameLayout(this) {
            // Returning true here stops a claimed key before the IME or any child sees it.
            override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean =
                handleKey(event) || super.dispatchKeyEventPreIme(event)
        }.apply { isFocusableInTouchMode = true }
        // The layout is inflated into the custom root, so the key-intercepting FrameLayout wraps
        // everything, and focusing the root routes hardware keys through it.
        layoutInflater.inflate(R.layout.activity_calculator, root)
        setContentView(root)
        root.requestFocus()

        WindowChrome.bindTitleBar(this, findViewById(android.R.id.content), "Calculator")
        display = findViewById(R.id.calcDisplay)
        expression = findViewById(R.id.calcExpression)

        // Long-press the display copies the value.
        display.setOnLongClickListener {
            copy()
            true
        }

        val keys = findViewById<LinearLayout>(R.id.calcKeys)
        // Converts 2dp to whole pixels, for example density 2.75 gives 5.5, truncated to 5.
        val gap = (2 * resources.displayMetrics.density).toInt()
        for (row in ROWS) {
            val r = LinearLayout(this)
            // Height 0 with weight 1 makes the six rows share the keys area equally, and each
            // key's width 0 with weight 1 splits its row into four.
            keys.addView(r, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            for (label in row) {
                r.addView(key(label), LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    setMargins(gap, gap, gap, gap)
                })
            }
        }
        refresh()
    }

    /** One on-screen key, coloured by its kind. */
    private fun key(label: String): TextView = TextView(this).apply {
        text = label
        gravity = Gravity.CENTER
        // Only single-character labels qualify, so "%" is excluded by the check and
        // multi-character labels such as "x²" by their length.
        val digit = label.length == 1 && (label[0].isDigit() || label == "." || label == "±")
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (digit || label == "=") 20f else 16f)
        setTextColor(0xFFF2F2F2.toInt())
        val fill = ContextCompat.getColor(context, when {
            label == "=" -> R.color.bd_accent
            digit -> R.color.bd_fm_sel
            else -> R.color.bd_fm_hover
        })
        val radius = 6 * resources.displayMetrics.density
        // The rounded GradientDrawable is the content layer, and 0x33FFFFFF is a translucent white
        // ripple drawn over it on touch.
        background = android.graphics.drawable.RippleDrawable(
            android.content.res.ColorStateList.valueOf(0x33FFFFFF),
            android.graphics.drawable.GradientDrawable().apply {
                setColor(fill)
                cornerRadius = radius
            },
            null,
        )
        contentDescription = SPOKEN[label] ?: label
        // Keys never take focus; real keys are handled by the root.
        isFocusable = false
        setOnClickListener { press(label) }
    }

    private fun press(label: String) {
        // Only digit labels fall through to else, so label[0] is always '0' to '9' here.
        when (label) {
            "⌫" -> calc.backspace()
            "CE" -> calc.clearEntry()
            "C" -> calc.clear()
            "±" -> calc.negate()
            "÷" -> calc.operator('/')
            "×" -> calc.operator('x')
            "−" -> calc.operator('-')
            "+" -> calc.operator('+')
            "=" -> calc.equals()
            "." -> calc.dot()
            "1/x" -> calc.reciprocal()
            "x²" -> calc.square()
            "√x" -> calc.sqrt()
            "%" -> calc.percent()
            else -> calc.digit(label[0])
        }
        // Redraws after every press so both TextViews always match the engine.
        refresh()
    }

    private fun refresh() {
        display.text = calc.display
        expression.text = calc.expression
    }

    private fun copy() {
        val cm = getSystemService(ClipboardManager::class.java)
        // Copies calc.display, so the clipboard gets exactly the text shown on screen.
        cm.setPrimaryClip(ClipData.newPlainText("Calculator", calc.display))
        // Android 13 confirms copies itself; older ones get a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
        }
    }

    /** Maps a real key to the [press] it should perform, or null to ignore.
     *  "copy" stands in for Ctrl+C, which copies like the long-press. */
    private fun keyFor(e: KeyEvent): String? {
        // Ctrl+C copies the displayed value.
        if (e.isCtrlPressed) return if (e.keyCode == KeyEvent.KEYCODE_C) "copy" else null
        // The rest are plain key presses; anything with Alt or Meta held
        // must not reach the buttons.
        if (e.isAltPressed || e.isMetaPressed) return null
        // These keys are matched by keycode before the character mapping below.
        when (e.keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> return "="
            KeyEvent.KEYCODE_DEL -> return "⌫"
            KeyEvent.KEYCODE_ESCAPE -> return "C"
            KeyEvent.KEYCODE_FORWARD_DEL -> return "CE"
            KeyEvent.KEYCODE_F9 -> return "±"
        }
        // unicodeChar applies the current Shift state, so Shift+8 on a US layout gives '*' and
        // maps to "×". Keys that produce no character give 0, which matches nothing and returns
        // null.
        val c = e.unicodeChar.toChar()
        return when {
            // Only ASCII digits count.
            c in '0'..'9' -> c.toString()
            // A comma also counts as the decimal point.
            c == '.' || c == ',' -> "."
            c == '+' -> "+"
            c == '-' -> "−"
            c == '*' || c == 'x' || c == 'X' -> "×"
            c == '/' -> "÷"
            c == '=' -> "="
            c == '%' -> "%"
            c == 'r' || c == 'R' -> "1/x"
            c == 'q' || c == 'Q' -> "x²"
            c == '@' -> "√x" // shift+2 on a US layout
            else -> null
        }
    }

    /** Acts on key-down only, but consumes every event of a claimed key.
     *  Returns whether the key belongs to the calculator. */
    private fun handleKey(event: KeyEvent): Boolean {
        // Unclaimed keys return false so the caller passes the event on.
        val label = keyFor(event) ?: return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Auto-repeat arrives as further ACTION_DOWN events, so holding a key repeats its
            // press.
            if (label == "copy") copy() else press(label)
        }
        // Also consuming ACTION_UP keeps the matching key-up from reaching other handlers.
        return true
    }

    /**
     * Taskbar.winE is asked first, and handleKey runs only if it returns false. This catches
     * claimed keys that did not pass through the root's pre-IME hook.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        Taskbar.winE(this, event) || handleKey(event) || super.dispatchKeyEvent(event)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the engine object itself, which is what the Serializable cast in onCreate
        // expects.
        outState.putSerializable(STATE, calc)
    }
}
