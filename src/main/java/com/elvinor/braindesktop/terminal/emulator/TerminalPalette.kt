/*
 * Holds a per-instance table of ARGB colors, seeded from a default table that the companion builds
 * once. reset restores every slot or a single slot. argb turns a stored color value, either a
 * palette index or a flagged TrueColor, into the ARGB value to draw.
 */
package com.elvinor.braindesktop.terminal.emulator

/**
 * The 259 color slots a session can resolve: the 256 indexed colors (16 ANSI, the 6x6x6 cube and
 * the 24-step grey ramp) followed by the foreground, background and cursor defaults. Colors are packed
 * ARGB ints. Each instance owns its own copy of the slots.
 */
class TerminalPalette {
    val colors = IntArray(SIZE)

    init {
        reset()
    }

    fun reset() {
        // copyInto copies the values, so later edits to colors never change the shared defaults.
        defaults.copyInto(colors)
    }

    fun reset(index: Int) {
        // An index outside the slot range is ignored rather than throwing.
        if (index in 0 until SIZE) colors[index] = defaults[index]
    }

    companion object {
        const val FOREGROUND = 256
        const val BACKGROUND = 257
        const val CURSOR = 258
        const val SIZE = 259

        private const val OPAQUE = 0xFF000000.toInt()

        /**
         * Resolve a color to ARGB. Values with bit 24 set are packed TrueColor (`0x01RRGGBB`) and are
         * returned opaque; anything else is an index into [colors].
         */
        fun argb(color: Int, colors: IntArray): Int =
            if ((color and CellStyle.RGB) != 0) (color and 0x00FFFFFF) or OPAQUE else colors[color]

        val defaults = IntArray(SIZE).also { a ->
            // The 16 ANSI colors.
            val ansi = intArrayOf(
                0x000000, 0xCD3131, 0x0DBC79, 0xE5E510,
                0x2472C8, 0xBC3FBC, 0x11A8CD, 0xE5E5E5,
                0x666666, 0xF14C4C, 0x23D18B, 0xF5F543,
                0x3B8EEA, 0xD670D6, 0x29B8DB, 0xE5E5E5,
            )
            for (i in 0 until 16) a[i] = OPAQUE or ansi[i]
            for (i in 0 until 216) {
                // Cube levels: 0 stays 0, otherwise 55 + 40n, so n = 1 to 5 gives 95, 135, 175,
                // 215 and 255.
                val level = { n: Int -> if (n == 0) 0 else 55 + n * 40 }
                val r = level(i / 36)
                // i splits into the base-6 digits r, g and b; for example, i = 215 gives 5, 5, 5,
                // which is white at slot 231.
                val g = level(i / 6 % 6)
                val b = level(i % 6)
                a[16 + i] = OPAQUE or (r shl 16) or (g shl 8) or b
            }
            for (i in 0 until 24) {
                // Greys rise in steps of 10 from 8, so slots 232 to 255 run from 8 to 238.
                val v = 8 + i * 10
                a[232 + i] = OPAQUE or (v shl 16) or (v shl 8) or v
            }
            a[FOREGROUND] = 0xFFCCCCCC.toInt()
            a[BACKGROUND] = 0xFF1E1E1E.toInt()
            a[CURSOR] = 0xFFFFFFFF.toInt()
        }

        /**
         * Components are not masked, so each must be 0 to 255 or it spills into the neighbouring
         * byte.
         */
        fun rgb(r: Int, g: Int, b: Int): Int = OPAQUE or (r shl 16) or (g shl 8) or b
    }
}
