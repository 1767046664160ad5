/*
 * Keeps a record, per package or per this app's own activity class, of the bounds each freeform
 * window was launched with or later reported at. launched records launches, and seen follows the
 * frames reported afterwards, queueing windows that spill past the screen. When displayChanged
 * sees a new display size, refit fits every eligible record into the new work area. checkOverflow
 * shrinks queued windows. Both hand their moves to relaunch, which raises refitting while it posts
 * timed launches on the main looper, so frames reported and launches made during that time don't
 * overwrite the records.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager

// tracks the bounds of every app window launched into freeform.
//
// when the display size changes, the tracked windows are relaunched
// with bounds fitted to the new work area. a window that keeps
// overflowing the screen is shrunk a limited number of times and
// then treated as full screen
internal object WindowRefit {

    // readings this soon after a rotation or a refit are ignored
    private const val SETTLE_MS = 3000L
    // shrink attempts before a window is treated as full screen
    private const val MAX_SHRINK = 2

    /**
     * frame is the size refit and fit start from, while placed is where the last launch put the
     * window; during a refit only placed changes, so later refits still start from the remembered
     * frame.
     */
    private class State(
        val maximized: Boolean,

        // launched without bounds or sized to the whole screen
        val full: Boolean,

        val frame: IntArray,

        var placed: IntArray,

        // one of this app's own activities, keyed by class name
        val own: Boolean = false
    ) {
        // task ids last seen for this window
        var ids = emptySet<Int>()
    }

    /**
     * insertion order is also the relaunch order, because refit filters and maps this map in
     * order; a window whose bounds change is removed and re-added, so it moves to the end.
     */
    private val states = LinkedHashMap<String, State>()

    // open count of this app's own windows, by class name
    private val ownStarted = HashMap<String, Int>()

    /**
     * only counts above zero are kept, so a key present in ownStarted means at least one window of
     * that class is open.
     */
    fun ownWindow(cls: String, on: Boolean) {
        val n = (ownStarted[cls] ?: 0) + if (on) 1 else -1
        if (n > 0) ownStarted[cls] = n else ownStarted.remove(cls)
    }

    // shrink attempts per package
    private val tries = HashMap<String, Int>()

    // display bounds the tracked frames were measured against
    @Volatile private var shown: IntArray? = null

    // overflowing frames waiting for checkOverflow
    private val pending = HashMap<String, IntArray>()
    // last frame reported per package
    private val lastSeen = HashMap<String, IntArray>()

    /**
     * -1 means no rotation has been read yet, which turned uses to tell the first reading from a
     * real turn.
     */
    @Volatile private var rotation = -1
    @Volatile private var rotatedAt = 0L
    // set while windows are being relaunched
    @Volatile private var refitting = false
    /**
     * every delayed step is posted here, most with this object as the token, so displayChanged can
     * cancel a pending refit or relaunch sequence in one call.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * arrays always hold left, top, right, bottom in that order.
     */
    private fun arr(r: Rect) = intArrayOf(r.left, r.top, r.right, r.bottom)
    private fun rect(a: IntArray) = Rect(a[0], a[1], a[2], a[3])
    /**
     * true only when all four edges are within tol pixels.
     */
    internal fun near(a: IntArray, b: IntArray, tol: Int) = (0..3).all { kotlin.math.abs(a[it] - b[it]) <= tol }

    // strictly inside the placed bounds on every side
    internal fun inset(f: IntArray, placed: IntArray) =
        f[0] > placed[0] + 16 && f[1] > placed[1] + 16 &&
        f[2] < placed[2] - 16 && f[3] < placed[3] - 16

    // keeps the size where possible and moves the frame into the work area
    internal fun fit(maximized: Boolean, frame: IntArray, work: IntArray): IntArray {
        // e.g. frame 0,0,2000,1200 in work 0,80,1080,1920 gives width 1080 and height 1200, x
        // stays 0 and y is raised to 80, so the result is 0,80,1080,1280.
        if (maximized) return work.copyOf()
        val w = minOf(frame[2] - frame[0], work[2] - work[0])
        val h = minOf(frame[3] - frame[1], work[3] - work[1])
        val x = frame[0].coerceIn(work[0], work[2] - w)
        val y = frame[1].coerceIn(work[1], work[3] - h)
        return intArrayOf(x, y, x + w, y + h)
    }

    // a frame that is neither the screen nor letterboxed and reaches outside
    // the screen, or over a system bar edge of the work area
    internal fun overflows(f: IntArray, screen: IntArray, work: IntArray): Boolean =
        !near(f, screen, 8) && !letterbox(f, screen) &&
            !(f[0] >= screen[0] && f[2] <= screen[2] && f[1] >= screen[1] && f[3] <= screen[3] &&
                (work[1] <= screen[1] + 8 || f[1] > screen[1]) &&
                (work[3] >= screen[3] - 8 || f[3] < screen[3]))

    // full height, narrower than the screen and horizontally centred
    internal fun letterbox(f: IntArray, screen: IntArray): Boolean {
        // the last test means the two horizontal centres are at most 8 pixels apart.
        return f[1] <= screen[1] && f[3] >= screen[3] &&
            f[2] - f[0] < screen[2] - screen[0] &&
            kotlin.math.abs(f[0] + f[2] - screen[0] - screen[2]) <= 16
    }

    // scales down keeping the aspect ratio until it fits, centred on the old frame
    internal fun shrink(f: IntArray, work: IntArray): IntArray {
        // e.g. f 0,0,2000,1000 in work 0,0,1000,2000 gives scale 0.5, size 1000 by 500, centre x
        // 1000 minus 500 clamped to 0, y 250, so 0,250,1000,750; the scale never exceeds 1, so
        // nothing grows.
        val w = f[2] - f[0]
        val h = f[3] - f[1]
        val scale = minOf(1f, (work[2] - work[0]).toFloat() / w,
            (work[3] - work[1]).toFloat() / h)
        val nw = (w * scale).toInt()
        val nh = (h * scale).toInt()
        val x = (f[0] + f[2]) / 2 - nw / 2
        val y = (f[1] + f[3]) / 2 - nh / 2
        val fx = x.coerceIn(work[0], work[2] - nw)
        val fy = y.coerceIn(work[1], work[3] - nh)
        return intArrayOf(fx, fy, fx + nw, fy + nh)
    }

    @Synchronized
    fun launched(c: Context, intent: Intent, bounds: Rect?, work: Rect) {
        // an intent with neither a component nor a package is not tracked.
        val packageName = (intent.component?.packageName ?: intent.getPackage()) ?: return
        val self = packageName == c.packageName
        // this app's own activities are tracked by class name
        val cls = if (self) (intent.component?.className ?: return) else packageName
        // the first launch sets the display bounds that later size comparisons use.
        if (shown == null) shown = arr(WindowChrome.display(c))
        val known = states[cls]
        // a relaunch by the refit only updates where the window was placed
        if (refitting && known != null) {
            if (bounds != null) known.placed = arr(bounds)
            return
        }
        // any earlier record and shrink count for this key are dropped, so a fresh launch starts
        // with a full set of shrink attempts.
        states.remove(cls); tries.remove(cls)
        if (bounds == null) {
            // no bounds: launched full screen
            states[cls] = State(maximized = false, full = true, arr(work), arr(work), self)
            return
        }
        val r = arr(bounds)
        // bounds within 48 pixels of the work area on every side count as maximized, and refit
        // then fills the new work area with them.
        states[cls] = State(near(r, arr(work), 48), false, r, r, self)
    }

    // a window frame reported for a package; ignored during rotation,
    // refit, the settle time and while the display size differs
    @Synchronized
    fun seen(
        pkg: String,
        frame: Rect,
        ids: Set<Int>,
        screen: Rect,
        work: Rect,
        rot: Int,
        one: Boolean = true
    ) {
        val current = shown
        // turned runs first on purpose, so every report records a rotation change even when the
        // report is ignored.
        if (turned(rot) || refitting ||
            SystemClock.uptimeMillis() - rotatedAt < SETTLE_MS ||
            (current != null &&
             (current[2] - current[0] != screen.width() ||
              current[3] - current[1] != screen.height()))) return
        // skip empty frames
        val f = arr(frame)
        if (f[2] <= f[0] || f[3] <= f[1]) return
        lastSeen[pkg] = f
        val known = states[pkg]
        // overflowing windows are judged later by checkOverflow
        if (known != null && !known.full && one && overflows(f, arr(screen), arr(work))) {
            pending[pkg] = f
            main.removeCallbacks(check)
            main.postDelayed(check, 1500L)
            return
        }
        // frames with a negative top are neither tracked nor used to update a record.
        if (f[1] < 0) return
        when {
            // an untracked running window below the top of the screen starts being tracked
            known == null -> if (one &&
                Taskbar.isRunning(pkg) && f[1] > screen.top
                && !near(f, arr(screen), 8)) {
                // e.g. on screen 0,0,1080,1920 a running window at top 200 is tracked, while one
                // at top 0 or one that fills the screen is not.
                states[pkg] = State(near(f, arr(work), 48), false, f, f).also { it.ids = ids }
            }
            // the window is where it was placed, so only its task ids are refreshed.
            near(f, known.placed, 16) -> known.ids = ids
            // a frame well inside the placed bounds that shares no task id with the record is
            // taken to be another window of the package and leaves the record alone.
            inset(f, known.placed) && ids.none { it in known.ids } -> {}
            else -> {
                // the window was moved or resized: remember the new bounds
                states.remove(pkg)
                val fills = near(f, arr(screen), 8)
                // a frame that fills the screen is stored as full and is never refit; it can be
                // maximized only when it is not full.
                states[pkg] = State(!fills && near(f, arr(work), 48), fills, f, f, known.own).also { it.ids = ids }
            }
        }
    }

    fun rotation(c: Context) =
        (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

    // records a rotation change and its time; true only when it differs from a previous reading
    @Synchronized
    private fun turned(rot: Int): Boolean {
        if (rot == rotation) return false
        // the very first reading is not a turn
        val first = rotation == -1
        rotation = rot
        rotatedAt = SystemClock.uptimeMillis()
        // rotatedAt is reset on the first reading too, which starts a settle period.
        return !first
    }

    fun displayChanged(c: Context) {
        val now = arr(WindowChrome.display(c))
        val prev = shown
        shown = now
        turned(rotation(c))
        // only a change of the display size triggers a refit
        if (prev == null || prev[2] - prev[0] == now[2] - now[0] &&
            prev[3] - prev[1] == now[3] - now[1]) return
        // starting the settle time here makes seen ignore frames while the windows redraw at the
        // new size.
        rotatedAt = SystemClock.uptimeMillis()
        val app = c.applicationContext
        val svc = TaskbarService.getInstance()
        // the packages are captured before the switch, as they may not be visible after it.
        val before = svc?.visiblePackages()
        main.removeCallbacksAndMessages(this)
        // a relaunch sequence cut off here never clears its flag itself
        refitting = false
        main.removeCallbacks(check)
        synchronized(this) { pending.clear(); tries.clear() }
        main.postAtTime({ refit(app, before) }, this, SystemClock.uptimeMillis() + 700)
    }

    private fun refit(c: Context, before: Set<String>?) {
        val work = arr(WindowChrome.workArea(c))
        // packages visible now or before the change
        val svc = TaskbarService.getInstance()
        // the union of now and before; if the service is gone this is only before, and null turns
        // the visibility filter off.
        val visible = svc?.visiblePackages()?.let { it + (before ?: emptySet()) } ?: before
        val moves = synchronized(this) {
            // full screen windows are skipped, own windows are relaunched only while one is still
            // open, and other packages only when running, not minimized and visible.
            states.filter { (pkg, s) -> !s.full &&
                if (s.own) pkg in ownStarted
                else Taskbar.isRunning(pkg) && !Taskbar.isMinimized(pkg) &&
                    (visible == null || pkg in visible) }
                .map { (pkg, s) -> Triple(pkg, s.own, fit(s.maximized, s.frame, work)) }
        }
        relaunch(c, moves)
    }

    private val check = Runnable { checkOverflow() }

    private fun checkOverflow() {
        val svc = TaskbarService.getInstance() ?: return
        val before = svc.visiblePackages()
        val work = arr(WindowChrome.workArea(svc))
        val moves = synchronized(this) {
            // reports queued before a rotation or refit are dropped rather than judged.
            val undersettled = refitting || SystemClock.uptimeMillis() - rotatedAt < SETTLE_MS
            val moves = if (undersettled) emptyList() else pending.mapNotNull { (pkg, f) ->
                val s = states[pkg] ?: return@mapNotNull null
                // only a frame that has stopped moving is judged
                val settled = lastSeen[pkg]?.let { near(it, f, 8) } ?: false
                // packages no longer visible or still moving are skipped, and the queue is cleared
                // either way.
                if (s.full || pkg !in before || !settled)
                    return@mapNotNull null
                val n = (tries[pkg] ?: 0) + 1
                tries[pkg] = n
                // e.g. with MAX_SHRINK 2, the first and second overflow each shrink the window,
                // and the third marks it full and relaunches it without bounds.
                if (n <= MAX_SHRINK) Triple(pkg, s.own, shrink(f, work))
                else {
                    // still overflowing: treat as full screen and relaunch without bounds
                    states[pkg] = State(false, true, work, work, s.own)
                    Triple(pkg, s.own, null)
                }
            }
            pending.clear()
            moves
        }
        relaunch(svc.applicationContext, moves)
    }

    private fun relaunch(c: Context, moves: List<Triple<String, Boolean, IntArray?>>) {
        if (moves.isEmpty()) return
        // this also holds off checkOverflow until the flag is cleared and the settle time after it
        // has passed.
        refitting = true

        // go home first, then relaunch each window in turn
        runCatching {
            c.startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setPackage(c.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // e.g. three moves launch at 300, 550 and 800 ms, and the flag clears at 1250 ms, which
        // also restarts the settle time.
        val base = SystemClock.uptimeMillis() + 300
        moves.forEachIndexed { i, (pkg, own, bounds) ->
            main.postAtTime({ launchMove(own, c, pkg, bounds) }, this, base + i * 250L)
        }
        main.postAtTime({ refitting = false; rotatedAt = SystemClock.uptimeMillis() }, this,
            base + moves.size * 250L + 200)
    }

    // relaunches one window; without bounds it fills the work area
    private fun launchMove(own: Boolean, c: Context, pkg: String,
        bounds: IntArray?) {
        runCatching {
            // for own windows pkg holds the activity class name, as the state key does.
            val intent = if (own) {
                Intent().setClassName(c, pkg)
            } else {
                c.packageManager.getLaunchIntentForPackage(pkg)
            }
            if (intent != null) {
                // without bounds the window takes the whole work area and fullScreen is true; a
                // missing launch intent or a failed launch skips the window.
                FreeformLauncher.launchIntent(c, intent, rect(bounds ?: arr(WindowChrome.workArea(c))),
                    fullScreen = bounds == null)
            }
        }
    }
}
