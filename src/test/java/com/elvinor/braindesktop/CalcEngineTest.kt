/*
 * The calculator's rules: exact arithmetic, left-to-right chaining, repeated "=", and the errors
 * that wipe the pending operation.
 */
package com.elvinor.braindesktop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalcEngineTest {
    private fun CalcEngine.type(keys: String) = keys.forEach {
        when (it) {
            in '0'..'9' -> digit(it)
            '.' -> dot()
            '=' -> equals()
            else -> operator(it)
        }
    }

    @Test
    fun computesChainsAndRepeats() {
        val c = CalcEngine()
        c.type("12+30=")
        assertEquals("42", c.display)
        c.type("=")                      // repeats + 30
        assertEquals("72", c.display)
        c.clear()
        c.type("7+3x2=")                 // solved left to right
        assertEquals("20", c.display)
        c.clear()
        c.type("0.1+0.2=")
        assertEquals("0.3", c.display)
    }

    @Test
    fun divisionByZeroFailsAndNextKeyStartsOver() {
        val c = CalcEngine()
        c.type("5/0=")
        assertTrue(c.error)
        assertEquals("Cannot divide by zero", c.display)
        c.type("0/0=")
        assertEquals("Result is undefined", c.display)
        c.type("4")
        assertFalse(c.error)
        assertEquals("4", c.display)
        // a chained result past the limit is an Overflow too
        c.type("9999999999999999")
        repeat(8) { c.square() }          // about 1e4096
        c.type("x"); c.square(); c.type("+")
        assertEquals("Overflow", c.display)
    }
}
