/*
 * J11: the calculator, opened as the taskbar opens its built-in app, computes through its keys,
 * shows the error for a division by zero, takes the keyboard and copies its value.
 */
package com.elvinor.braindesktop

import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalculatorTest {
    private lateinit var calc: CalculatorActivity
    private val display get() = calc.findViewById<TextView>(R.id.calcDisplay).text.toString()

    @Before
    fun open() {
        val app = RuntimeEnvironment.getApplication()
        // Taskbar.open starts the built-in calculator, and Robolectric records that intent instead
        // of launching it; building the activity from the recorded intent gives it exactly what
        // the taskbar sent.
        Taskbar.open(app, AppInfo("Calculator", "calculator", ColorDrawable(), AppInfo.BUILTIN_CALCULATOR))
        val started = shadowOf(app).nextStartedActivity
        calc = Robolectric.buildActivity(CalculatorActivity::class.java, started).setup().get()
    }

    /**
     * Keys are found by walking calcKeys two levels deep, rows and then their children, each cast
     * to TextView; first throws when no key has the label, so a renamed key fails the test here.
     */
    private fun press(vararg labels: String) = labels.forEach { label ->
        val rows = calc.findViewById<ViewGroup>(R.id.calcKeys)
        val keys = (0 until rows.childCount).flatMap { r ->
            (rows.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
        }
        keys.first { it.text == label }.performClick()
    }

    /**
     * Each key goes as a down and then an up event with the same meta state, as a real keyboard
     * sends them.
     */
    private fun type(code: Int, meta: Int = 0) {
        calc.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
        calc.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
    }

    @Test
    fun computesThroughItsKeysAndShowsDivisionByZero() {
        // Typed digits build 12 and 30, and "=" sums them to 42.
        press("1", "2", "+", "3", "0", "=")
        assertEquals("42", display)
        // The "5" after a finished result starts a new number rather than extending 42.
        press("5", "÷", "0", "=")
        assertEquals("Cannot divide by zero", display)
    }

    @Test
    fun keyboardDrivesTheKeysAndCopiesTheValue() {
        // The keyboard keys stand in for the buttons: "*" is multiply and Enter is "=", so 7 × 6
        // gives 42.
        type(KeyEvent.KEYCODE_7)
        type(KeyEvent.KEYCODE_STAR)
        type(KeyEvent.KEYCODE_6)
        type(KeyEvent.KEYCODE_ENTER)
        assertEquals("42", display)
        type(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON)            // Ctrl+C copies the value
        val cm = calc.getSystemService(ClipboardManager::class.java)
        assertEquals("42", cm.primaryClip!!.getItemAt(0).text.toString())
        type(KeyEvent.KEYCODE_ESCAPE)                              // Esc is C
        assertEquals("0", display)
        // After Esc cleared the value, the long-press below should copy only the newly typed "9".
        type(KeyEvent.KEYCODE_9)
        calc.findViewById<TextView>(R.id.calcDisplay).performLongClick()   // long-press copies too
        assertEquals("9", cm.primaryClip!!.getItemAt(0).text.toString())
    }
}
