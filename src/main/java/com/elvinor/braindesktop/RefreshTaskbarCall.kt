/*
 * Captures eighteen values and, when run, passes them unchanged and in the same order to
 * TaskbarService.refreshTaskbar, so that a refresh can be queued as a Runnable and carried out
 * later.
 */
package com.elvinor.braindesktop

class RefreshTaskbarCall(val enabled: Boolean, val service: TaskbarService, val items: List<*>, val extraItems: List<*>, val moreItems: List<*>, val label: String, val flagOne: Boolean, val flagTwo: Boolean, val flagThree: Boolean, val title: String, val subtitle: String, val footer: String, val keys: Set<*>, val rows: List<*>, val tags: Set<*>, val names: List<*>, val roots: List<*>, val ids: Set<*>) : Runnable {
  override fun run() {
    TaskbarService.refreshTaskbar(enabled, service, items, extraItems, moreItems, label, flagOne, flagTwo, flagThree, title, subtitle, footer, keys, rows, tags, names, roots, ids)
  }
}
