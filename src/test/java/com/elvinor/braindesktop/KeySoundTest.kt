/*
 * Key sounds: a profile saved on the Settings key-sound page is what WinKeyService plays through
 * KeySound for a key press; then the rules of the key-sound settings and their page.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeySoundTest.HeardTrack::class])
class KeySoundTest {
    /** Counts the audio buffers written with sound in them. */
    @Implements(AudioTrack::class)
    class HeardTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
            if ((off until off + size).any { data[it] != 0.toShort() }) loud.incrementAndGet()
            return size
        }

        companion object { val loud = AtomicInteger() }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** The services end with the test, as when the system stops them. */
    @After
    fun end() = Host.endServices()

    @Before
    fun stop() = KeySound.stop()

    private fun View.all(pred: (View) -> Boolean) = Home.views(this).filter(pred)

    private fun openKeySounds(): SettingsActivity {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<View>(R.id.navPersonalize).performClick()
        return a
    }

    /** Opens the profile menu of the key slot labelled [slot] and picks [profile]. */
    private fun SettingsActivity.choose(slot: String, profile: String): List<String> {
        val row = window.decorView.all { it.id == R.id.rowTitle && (it as TextView).text == slot }.single().parent.parent as View
        row.all { it is Button }.single().performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val items = (0 until menu.size()).map { menu.getItem(it) }
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(items.first { it.title == profile })
        return items.map { it.title.toString() }
    }

    @Test
    fun savedProfilePlaysForAKeyInWinKeyService() {
        val winKey = Host.connectServices().filterIsInstance<WinKeyService>().single()
        openKeySounds().choose("Other keys", "Blue (clicky)")
        Home.until { KeySound.config(app).slots[0] == "blue" && HeardTrack.loud.get() > 0 }   // saved, and previewed
        // the preview is over once no sound was written for a while
        Home.until { HeardTrack.loud.get().let { n -> Thread.sleep(300); n == HeardTrack.loud.get() } }
        val before = HeardTrack.loud.get()
        val now = SystemClock.uptimeMillis()
        Host.key(winKey, KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0))
        Home.until { HeardTrack.loud.get() > before }
    }

    @Test
    fun slotMenuAndFilePickRules() {
        val a = openKeySounds()
        // Only the keys after the first can follow it.
        assertEquals("Same as other keys", a.choose("Space", "Silver (fast linear)").first())
        assertEquals("silver", a.keyCfg.slots[1])
        // "My file" asks for a sound and changes nothing until one imports.
        a.choose("Enter", "My file")
        val pick = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://none/sound")))
        Home.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(KeySound.SAME, a.keyCfg.slots[2])
        assertEquals("Same as other keys", (a.keySlotBtns[2] as Button).text)
    }

    @Test
    fun configRules() {
        // The old one-line format: "custom" is a file, an unknown profile is off.
        assertEquals(listOf(KeySound.FILE, KeySound.SAME), KeySound.parse("custom 80").slots.take(2))
        assertEquals(80, KeySound.parse("custom 80").volume)
        assertEquals(KeySound.OFF, KeySound.parse("whatever").slots[0])
        // Values are clamped; "same" is refused for the first slot; a curve needs five numbers.
        val c = KeySound.parse("volume=300\ncap=1\npitch_var=99\nother=same\nspace=blue\ncurve=1,2,3")
        assertEquals(listOf(100, 10, 20), listOf(c.volume, c.cap, c.pitchVar))
        assertEquals(KeySound.OFF, c.slots[0])
        assertEquals(KeySound.Config().curve.toList(), c.curve.toList())
        // A slot on "same" plays and reads its file from the first slot.
        c.slots[0] = "red"
        assertEquals(listOf("red", "blue", "red"), (0..2).map { c.profile(it) })
        assertEquals(listOf(0, 1, 0), (0..2).map { c.fileSlot(it) })
        assertEquals(c.slots.toList(), KeySound.parse(KeySound.format(c)).slots.toList())
        assertEquals(listOf(1, 2, 3, 0), listOf(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_A).map { KeySound.slotFor(it) })
    }
}
