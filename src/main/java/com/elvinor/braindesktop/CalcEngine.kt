/*
 * Runs a calculator keypad as a state machine over exact decimals. Key methods change the visible
 * display and expression text plus hidden operand state. Typed text lives in display, while a
 * computed result is also kept exact in shown, and value() reads whichever the fresh flag selects.
 * operator applies any pending operation at once, and equals applies it and remembers the
 * operation and argument for repeats. Every failure goes through fail, which posts a message, sets
 * error and wipes all operand state, so later keys either ignore input or clear first.
 */
package com.elvinor.braindesktop

import java.io.Serializable
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Exact-decimal calculation engine for the desktop calculator. All arithmetic is
 * [BigDecimal] (no binary-float drift): 0.1 + 0.2 = 0.3. Operations are applied the moment an
 * operator is pressed and the running result shows in the display (live solving), repeated
 * "=" re-applies the last operation, and unary buttons act on what is displayed.
 */
class CalcEngine : Serializable {

    /** What the display line shows. */
    var display = "0"
        private set

    /** The pending equation line above the display, e.g. "19 − 3 =" or "7 +". */
    var expression = ""
        private set

    var error = false
        private set

    private var acc: BigDecimal? = null     // running left operand
    private var op: Char? = null            // pending operator, null once applied
    private var fresh = true                // nothing typed yet after the last commit
    private var operand = false             // an operand exists for `op` (entry begun or unary applied)
    private var lastOp: Char? = null        // repeat-"=" memory
    private var lastArg = BigDecimal.ZERO
    private var shown: BigDecimal? = null   // exact value of the display

    fun digit(d: Char) {
        startTyping()
        // Only digits count, so a sign or point does not. startTyping has already run, so after a
        // result the display is "0" and the cap only limits an entry in progress.
        if (display.count { it.isDigit() } >= MAX_DIGITS) return  // 16-digit entry cap
        display = when (display) {
            "0" -> d.toString()
            "-0" -> "-$d"
            else -> display + d
        }
    }

    fun dot() {
        startTyping()
        if ('.' !in display) display += "."
    }

    fun operator(o: Char) {
        if (error) return
        val v = value()
        if (op != null && operand) {
            // Chaining solves left to right: 7 + 3 × computes 10 here, shows it, and keeps it as
            // acc for the ×.
            val r = calc(acc!!, op!!, v) ?: return   // division by zero posts Error
            acc = r; show(r)                         // live solving — result of previous op goes on
            if (error) return                        // an Overflow result has wiped acc and op
        } else if (op == null) acc = v               // start from the displayed number
        // Clearing lastOp means a repeated "=" only follows an "=", never an operator press.
        op = o; fresh = true; operand = false; lastOp = null
        expression = "${fmt(acc!!)} ${sym(o)}"
    }

    fun equals() {
        if (error) { clear(); return }
        val o: Char
        val a: BigDecimal
        val b: BigDecimal
        when {
            op != null -> { o = op!!; a = acc!!; b = value() }
            // After 2 + 3 = shows 5, another "=" computes 5 + 3 = 8 from shown and the stored
            // argument 3.
            lastOp != null -> { o = lastOp!!; a = value(); b = lastArg }  // repeated "=" re-applies the last operation
            else -> { expression = "${fmt(value())} ="; fresh = true; return }
        }
        expression = "${fmt(a)} ${sym(o)} ${fmt(b)} ="
        // If division fails, fail has already reset the state, and expression still shows the
        // attempted equation.
        val r = calc(a, o, b) ?: return
        acc = null; op = null; fresh = true; operand = false; lastOp = o; lastArg = b
        show(r)
    }

    /** Unary % : with a pending +/−, it's the percentage of the running total; otherwise /100. */
    fun percent() = unary { x ->
        when (op) {
            '+', '-' -> acc?.multiply(x) ?: x   // e.g. 200 + 10% = 200 + 20
            else -> x
        }.divide(HUNDRED, MC)
    }

    fun reciprocal() = unary { x ->
        if (x.signum() == 0) { fail("Cannot divide by zero"); null } else BigDecimal.ONE.divide(x, MC)
    }

    fun square() = unary { x -> x.multiply(x, MC) }

    fun sqrt() = unary { x -> if (x.signum() < 0) { fail("Invalid input"); null } else sqrtOf(x) }

    fun negate() {
        if (error) return
        // A finished "a ∘ b =" line no longer describes the negated value, so it is dropped.
        if (op == null && expression.endsWith("=")) expression = ""
        if (op != null) operand = true
        val s = shown
        // On a computed result, the exact value is negated. On a typed entry, or when nothing is
        // shown yet, only the leading sign of the text is toggled, and "0" stays unsigned.
        if (fresh && s != null) show(s.negate())
        else display = when {
            display.startsWith("-") -> display.substring(1)
            display == "0" -> "0"
            else -> "-$display"
        }
    }

    /** Drop one digit of the current entry. */
    fun backspace() {
        if (error) { clear(); return }
        // When fresh is set, the display is a result or a reset "0" rather than typed digits, so
        // there is nothing to delete.
        if (fresh) return
        display = display.dropLast(1)
        // Deleting from "-5" leaves "-", which falls back to "0".
        if (display.isEmpty() || display == "-") display = "0"
    }

    fun clear() {
        display = "0"; expression = ""; error = false
        acc = null; op = null; fresh = true; operand = false; shown = null; lastOp = null
    }

    /** CE: clear only the entry in progress; after an operator, keep the first operand and operator. */
    fun clearEntry() {
        if (error) { clear(); return }
        if (op == null) expression = ""
        // With op set, operand becomes true, so 5 + CE = computes 5 + 0 instead of swapping
        // operators.
        display = "0"; shown = null; fresh = false; operand = op != null
    }

    // ── internals ───────────────────────────────────────────────────────────

    private fun startTyping() {
        if (error) clear()
        if (fresh) {
            display = "0"; shown = null; fresh = false
            if (op == null) { expression = ""; lastOp = null }  // new entry after "=" → fresh equation
        }
        if (op != null) operand = true
    }

    private fun unary(f: (BigDecimal) -> BigDecimal?) {
        if (error) return
        // A null result means fail already posted an error, so nothing is shown.
        val r = f(value()) ?: return
        if (op != null) operand = true
        show(r)
    }

    private fun calc(a: BigDecimal, o: Char, b: BigDecimal): BigDecimal? = when (o) {
        '+' -> a.add(b, MC)
        '-' -> a.subtract(b, MC)
        'x' -> a.multiply(b, MC)
        else -> if (b.signum() == 0) { fail(if (a.signum() == 0) "Result is undefined" else "Cannot divide by zero"); null }
                else a.divide(b, MC)
    }

    private fun fail(msg: String) { display = msg; error = true; acc = null; op = null; fresh = true; operand = false; shown = null; lastOp = null }

    private fun show(v: BigDecimal) {
        // Results at or above 1e10000 in magnitude become an Overflow error instead of being
        // stored.
        if (v.abs() >= LIMIT) { fail("Overflow"); return }
        shown = v; display = fmt(v); fresh = true
    }

    /**
     * A fresh result is read from shown, so later steps use all 34 digits instead of the 16-digit
     * rounded text. Text that does not parse gives zero.
     */
    private fun value(): BigDecimal = shown?.takeIf { fresh } ?: display.toBigDecimalOrNull() ?: BigDecimal.ZERO

    companion object {
        const val MAX_DIGITS = 16
        /**
         * Inner steps keep 34 significant digits, more than the 16 shown, so rounding errors stay
         * below display precision.
         */
        private val MC = MathContext(34, RoundingMode.HALF_EVEN)   // internal precision
        private val SHOW = MathContext(16, RoundingMode.HALF_EVEN) // display precision: 16 digits
        private val HUNDRED = BigDecimal(100)
        private val TWO = BigDecimal(2)
        private val LIMIT = BigDecimal("1e10000")
        private val PLAIN_MAX = BigDecimal("1e16")    // larger magnitudes use scientific notation
        private val PLAIN_MIN = BigDecimal("1e-6")

        fun sym(o: Char): String = when (o) {
            'x' -> "×"
            '/' -> "÷"
            '-' -> "−"
            else -> o.toString()
        }

        /** Round to display precision and drop trailing zeros; huge/tiny magnitudes use scientific. */
        fun fmt(v: BigDecimal): String {
            val n = v.round(SHOW).stripTrailingZeros()
            if (n.signum() == 0) return "0"
            // 12345678901234567 rounds to unscaled 1234567890123457 with scale −1, so exp = 16 − 1
            // + 1 = 16, giving "1.234567890123457e+16". 0.0000005 has unscaled 5 with scale 7,
            // giving "5e-7".
            if (n.abs() >= PLAIN_MAX || n.abs() < PLAIN_MIN) {
                val digits = n.unscaledValue().abs().toString()
                val exp = digits.length - 1 - n.scale()
                val mant = if (digits.length == 1) digits else "${digits[0]}.${digits.substring(1)}"
                return (if (n.signum() < 0) "-" else "") + mant + "e" + (if (exp >= 0) "+" else "") + exp
            }
            return n.toPlainString()
        }

        /** Square root via Newton's method at [MC] precision. */
        private fun sqrtOf(v: BigDecimal): BigDecimal {
            if (v.signum() == 0) return BigDecimal.ZERO
            // The first guess is 10 to the power of half the integer-digit exponent. For 400,
            // precision 3 and scale 0 give 10¹ = 10, and then 10 → 25 → 20.5 → … converges on 20.
            var r = BigDecimal.ONE.scaleByPowerOfTen(((v.precision() - v.scale() - 1) / 2))  // initial guess
            // The loop stops early once an iteration no longer changes the value at MC precision,
            // and 200 rounds cap the work.
            repeat(200) {
                val next = r.add(v.divide(r, MC)).divide(TWO, MC)
                if (next.compareTo(r) == 0) return next
                r = next
            }
            return r
        }
    }
}
