/*
 * Labels a shell key: only linux gets the Brain Code label, and any other key reads as Android
 * shell.
 */
package com.elvinor.braindesktop

private object ShellLabel : (String) -> String {
  override fun invoke(v: String): String = if (v == "linux") "Linux (Brain Code)" else "Android shell (sh)"
}
