/*
 * J14: the taskbar's task view button opens TaskViewActivity, which lists the running apps and
 * closes one through Taskbar; then ticking and "Close selected", "Close all", and a tap that brings
 * an app up.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.elvinor.braindesktop.databinding.ViewTaskbarBinding
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TaskViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dialog: AlertDialog
    private lateinit var list: ListView

    private fun builtin(label: String, key: String) = AppInfo(label, "builtin.$key", ColorDrawable(), key)

    /** Opens two built-in apps from the taskbar, then Task View from its button. */
    @Before
    fun openTaskView() {
        SvcKit.reset()                                                // nothing left by an earlier test
        Taskbar.open(app, builtin("Calculator", AppInfo.BUILTIN_CALCULATOR))
        Taskbar.open(app, builtin("Notepad", AppInfo.BUILTIN_NOTEPAD))
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = Taskbar(home, ViewTaskbarBinding.inflate(home.layoutInflater), {}, {})
        while (shadowOf(app).nextStartedActivity != null) Unit
        bar.binding.taskViewButton.performClick()
        show(shadowOf(app).nextStartedActivity)
    }

    /** Starts Task View and finds its dialog and list. */
    private fun show(intent: Intent?) {
        Robolectric.buildActivity(TaskViewActivity::class.java, intent).setup()
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        list = Home.views(dialog.window!!.decorView).filterIsInstance<ListView>().single { it.adapter != null }
    }

    private fun row(i: Int) = list.adapter.getView(i, null, list) as ViewGroup
    private fun rows() = (0 until list.adapter.count).map { (row(it).getChildAt(1) as TextView).text.toString() }

    @Test
    fun listsTheRunningAppsAndClosesOne() {
        assertEquals(listOf("Calculator", "Notepad"), rows())
        row(0).getChildAt(3).performClick()                            // its close button
        assertEquals(listOf("Notepad"), rows())
        assertEquals(listOf("Notepad"), Taskbar.runningApps().map { it.label })
    }

    @Test
    fun closesTheSelectedOrAllAndBringsOneUp() {
        val selected = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(View.GONE, selected.visibility)
        (row(1).getChildAt(2) as CheckBox).isChecked = true
        assertEquals("Close selected (1)", selected.text.toString())
        selected.performClick()
        assertEquals(listOf("Calculator"), rows())

        list.performItemClick(row(0), 0, 0)                           // brings it up and leaves
        assertEquals(CalculatorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(false, dialog.isShowing)

        Taskbar.open(app, builtin("Notepad", AppInfo.BUILTIN_NOTEPAD))
        show(null)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()  // Close all
        assertEquals(emptyList<String>(), rows())
        assertEquals(emptyList<AppInfo>(), Taskbar.runningApps())
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
    }
}
