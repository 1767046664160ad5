/*
 * Stateless singleton shared by every tile that uses it; it returns false regardless of any
 * setting.
 */
package com.elvinor.braindesktop

// State for tiles that are never shown as on.
internal object NeverOn : () -> Boolean {
    override fun invoke(): Boolean = false
}
