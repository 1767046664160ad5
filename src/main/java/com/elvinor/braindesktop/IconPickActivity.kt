/*
 * Lets the user replace the icon shown for one app package (EXTRA_PKG) with a gallery image or an
 * icon-pack icon, or reset it to the default. onCreate shows a choice dialog. The gallery path
 * hands off to another activity and comes back through onActivityResult. The pack path opens a
 * second dialog holding an icon grid. The picking flag is shared state that stops the first
 * dialog's dismiss from finishing the activity once a path has started, and every path ends in
 * finish().
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

class IconPickActivity : Activity() {

    private lateinit var pkg: String
    private var picking = false   // gallery/grid open: don't finish on dialog-dismiss

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a package there is nothing to change, so the activity closes, and the return
        // stops the rest of setup from running.
        pkg = intent.getStringExtra(EXTRA_PKG) ?: run { finish(); return }
        if (savedInstanceState != null) return   // activity recreated: dialogs don't survive
        val label = intent.getStringExtra(EXTRA_LABEL) ?: ""

        val packs = CustomIcon.packs(this)   // (packPkg, label) pairs
        val options = ArrayList<String>()
        options.add("Choose from gallery")
        // Item indexes follow this order: 0 is gallery, 1..packs.size are packs, and any later
        // index is reset. With two packs, items 1 and 2 pick packs[0] and packs[1], and item 3 is
        // reset.
        for ((_, name) in packs) options.add("Icon pack: $name")
        if (CustomIcon.has(this, pkg)) options.add("Reset to default")

        val b = AlertDialog.Builder(this)
            .setTitle("Change icon: $label")
            .setItems(options.toTypedArray()) { _, i ->
                when {
                    i == 0 -> gallery()
                    i <= packs.size -> pack(packs[i - 1].first)
                    else -> {                       // "Reset to default" (only when listed)
                        CustomIcon.reset(this, pkg)
                        finish()
                    }
                }
            }
        dialog(b)
    }

    private fun dialog(b: AlertDialog.Builder) {
        val d = b
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Back or an outside touch cancels the dialog. The dismiss listener below also fires after
        // an item is chosen, which is why picking is set before that happens.
        d.setOnCancelListener { finish() }
        d.setOnDismissListener { if (!picking) finish() }   // cancel → nothing changes
        d.show()
    }

    private fun gallery() {
        picking = true
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        // If no app can handle the intent, the failure is caught here and the activity closes
        // instead of crashing.
        runCatching { startActivityForResult(intent, REQ_IMAGE) }
            .onFailure {
                Toast.makeText(this, "No gallery app found", Toast.LENGTH_SHORT).show()
                finish()
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A canceled pick or a missing URI skips all decoding and goes straight to finish().
        if (requestCode == REQ_IMAGE && resultCode == RESULT_OK && uri != null) {
            // Any exception while reading or decoding gives null and shows the same toast as a
            // failed decode.
            val bitmap = runCatching {
                // This first pass reads only the image dimensions, so no pixels are loaded yet.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                var sample = 1
                // For a 1000x800 image: 800/2 = 400 gives sample 2, then 800/4 = 200 gives 4, then
                // 800/8 = 100 stops the loop. The image is decoded at about 250x200. If the bounds
                // decode failed, the sizes are not positive, so sample stays 1.
                while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= CustomIcon.SIZE) {
                    sample *= 2   // halve while the short side stays at least 192 px
                }
                // The first stream was used up by the bounds pass, so the URI is opened again.
                contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }.getOrNull()
            if (bitmap != null) {
                if (!CustomIcon.save(this, pkg, CustomIcon.crop(bitmap))) {
                    Toast.makeText(this, "Could not use that image", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Could not use that image", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs for every result, including unrelated request codes, so the activity always closes
        // after returning.
        finish()
    }

    private fun pack(packName: String) {
        picking = true   // the choice dialog's dismiss must not finish() while the grid is shown
        // A null result means the pack offers nothing to show for this package.
        val pick = CustomIcon.packIcons(this, packName, pkg)
        if (pick == null) {
            Toast.makeText(this, "This icon pack has no icons to pick", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val (res, names) = pick
        val dp = resources.displayMetrics.density
        val grid = GridView(this).apply {
            numColumns = GridView.AUTO_FIT
            columnWidth = (64 * dp).toInt()
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
            adapter = object : BaseAdapter() {
                override fun getCount() = names.size
                override fun getItem(p: Int) = names[p]
                override fun getItemId(p: Int) = p.toLong()
                override fun getView(p: Int, convertView: View?, parent: ViewGroup?): View {
                    // Recycled cells are reused. A new cell fills the column width and is 64 dp
                    // tall.
                    val v = (convertView as? ImageView) ?: ImageView(this@IconPickActivity).apply {
                        layoutParams = AbsListView.LayoutParams(-1, (64 * dp).toInt())
                        val pad = (8 * dp).toInt()
                        setPadding(pad, pad, pad, pad)
                    }
                    v.setImageDrawable(CustomIcon.packDrawable(res, packName, names[p]))
                    v.contentDescription = names[p]
                    return v
                }
            }
        }
        val d = AlertDialog.Builder(this)
            .setTitle("Pick an icon")
            .setView(grid)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        grid.setOnItemClickListener { _, _, p, _ ->
            val drawable = CustomIcon.packDrawable(res, packName, names[p])
            if (drawable != null) {
                if (!CustomIcon.save(this, pkg, CustomIcon.render(drawable))) {
                    Toast.makeText(this, "Could not use that icon", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Could not use that icon", Toast.LENGTH_SHORT).show()
            }
            // Dismissing triggers the listener below, so both a pick and a cancel end the
            // activity.
            d.dismiss()
        }
        d.setOnDismissListener { finish() }
        d.show()
    }

    companion object {
        const val EXTRA_PKG = "pkg"
        const val EXTRA_LABEL = "label"
        /**
         * Matched in onActivityResult to recognise the gallery result.
         */
        private const val REQ_IMAGE = 1
    }
}
