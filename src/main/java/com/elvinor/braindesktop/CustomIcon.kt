/*
 * Keeps per-app replacement icons as PNG files named by package and lets callers check, load, save
 * and reset them. Pictures reach save through render (any drawable) or crop (any bitmap), and both
 * produce the same square ARGB bitmap. save and reset bump version and notify Taskbar and
 * MainActivity only when the file on disk really changed. Installed icon packs are found by intent
 * action, packIcons reads the pack's appfilter catalog to list usable drawable names, and
 * packDrawable loads one of them from that pack's Resources.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.Xml
import java.io.File
import org.xmlpull.v1.XmlPullParser

// icones personalizados por app. o launcher desenha o png salvo em
// files/icons no lugar do drawable do sistema. os temas de icone instalados
// servem de fonte extra de imagens.
object CustomIcon {
    /**
     * edge of every bitmap that render and crop return, so saved icons are always SIZE x SIZE
     */
    const val SIZE = 192

    // sobe a cada troca de icone, pra quem desenha saber que algo mudou
    @Volatile var version = 0
        /**
         * only changed() increments it, so readers can compare against a value they cached to see
         * whether any icon changed since
         */
        private set

    /**
     * one file per package under filesDir/icons, so saving again for the same package replaces the
     * earlier icon
     */
    private fun file(c: Context, pkg: String) = File(File(c.filesDir, "icons"), "$pkg.png")

    fun has(c: Context, pkg: String) = file(c, pkg).exists()

    fun load(c: Context, pkg: String): Drawable? {
        val f = file(c, pkg)
        if (!f.exists()) return null
        // a file that exists but does not decode is treated the same as having no custom icon
        val bmp = BitmapFactory.decodeFile(f.path) ?: return null
        return BitmapDrawable(c.resources, bmp)
    }

    // escreve num .tmp e renomeia, pra app morto no meio da escrita nao deixar
    // png pela metade tomando o lugar do icone bom
    fun save(c: Context, pkg: String, bmp: Bitmap): Boolean {
        val f = file(c, pkg)
        // the icons folder may not exist before the first save
        f.parentFile?.mkdirs()
        val tmp = File("${f.path}.tmp")
        val ok = runCatching {
            // compress reports failure as false, and an exception while writing also becomes false
            // through getOrDefault
            tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrDefault(false)
        // changed only runs after the rename succeeds, and on any failure the tmp file is removed
        // so no half file is left behind
        return if (ok && tmp.renameTo(f)) { changed(c, pkg); true } else { tmp.delete(); false }
    }

    fun reset(c: Context, pkg: String) {
        // delete returns false when there was no file, so resetting an app without a custom icon
        // notifies nobody
        if (file(c, pkg).delete()) changed(c, pkg)
    }

    private fun changed(c: Context, pkg: String) {
        // bumped before the notifications so anything they trigger already sees the new version
        version++
        Taskbar.iconChanged(c, pkg)
        MainActivity.iconsChanged()
    }

    // achata qualquer drawable (adaptativo, temado, foto) num bitmap quadrado de SIZE
    fun render(d: Drawable): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        // drawables paint into their bounds, so this makes the drawable fill the whole square
        d.setBounds(0, 0, SIZE, SIZE)
        d.draw(Canvas(bmp))
        return bmp
    }

    // recorta o maior quadrado central e escala pra SIZE
    fun crop(src: Bitmap): Bitmap {
        // example: a 300x200 source gives s=200 and the source rect (50,0,250,200), which is then
        // scaled down to 192x192
        val s = minOf(src.width, src.height)
        val from = Rect((src.width - s) / 2, (src.height - s) / 2,
            (src.width + s) / 2, (src.height + s) / 2)
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        // filtering smooths the scaling instead of picking nearest pixels
        Canvas(bmp).drawBitmap(src, from, Rect(0, 0, SIZE, SIZE),
            Paint(Paint.FILTER_BITMAP_FLAG))
        return bmp
    }

    fun change(c: Context, app: AppInfo) {
        // NEW_TASK lets this start from a context that is not an activity
        c.startActivity(Intent(c, IconPickActivity::class.java)
            .putExtra(IconPickActivity.EXTRA_PKG, app.packageName)
            .putExtra(IconPickActivity.EXTRA_LABEL, app.label)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
    }

    // actions com que os temas de icone (adw/nova/go) se anunciam
    private val PACK_ACTIONS = listOf("org.adw.launcher.THEMES",
        "com.novalauncher.THEME", "com.gau.go.launcherex.theme")

    // temas instalados: pkg -> nome, um por pacote, ordenados pelo nome
    fun packs(c: Context): List<Pair<String, String>> {
        val pm = c.packageManager
        // a pack that answers several actions would appear more than once, and distinctBy keeps
        // its first match and the label from it
        val found = PACK_ACTIONS.flatMap { pm.queryIntentActivities(Intent(it), 0) }
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }
        // lowercase makes the order ignore letter case
        return found.sortedBy { it.second.lowercase() }
    }

    // acha as capinhas do tema pro nosso pacote. appfilter.xml e o catalogo do
    // icon pack: primeiro vem o que o item "component" desse app usa, depois
    // todos os drawables declarados no pack.
    fun packIcons(c: Context, pack: String, pkg: String): Pair<Resources, List<String>>? {
        // a pack that is not installed or cannot be read gives null
        val res = runCatching { c.packageManager.getResourcesForApplication(pack) }
            .getOrNull() ?: return null
        val mine = LinkedHashSet<String>()  // capinhas que o item "component" desse app usa
        val all = LinkedHashSet<String>()   // tudo que o pack declara na grade
        // a parse error stops reading but keeps the names collected so far, and a missing catalog
        // leaves both sets empty, so the result is null
        var catalog: AutoCloseable? = null   // closed below, however the reading ends
        runCatching {
            // anda ITEM A ITEM (START_TAG). cada um guarda o drawable (qual capinha)
            // e o component (qual app). sem res/xml/appfilter, le o appfilter.xml
            // de assets com um parser puro.
            val pullParser = { stream: java.io.InputStream ->
                Xml.newPullParser().apply { setInput(stream, null) }
            }
            // getIdentifier gives 0 when the pack has no res/xml/appfilter, and only then is the
            // assets copy opened
            val parser = res.getIdentifier("appfilter", "xml", pack)
                .takeIf { it != 0 }?.let { res.getXml(it).also { p -> catalog = p } }
                ?: pullParser(res.assets.open("appfilter.xml").also { catalog = it })
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // only item start tags matter, and any other event or tag is skipped
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
                val drawable = parser.getAttributeValue(null, "drawable") ?: continue
                val component = parser.getAttributeValue(null, "component")
                // the slash after the package keeps "com.a" from matching a component of "com.ab",
                // e.g. ComponentInfo{com.a/com.a.Main} matches only com.a
                if (component?.startsWith("ComponentInfo{$pkg/") == true) mine.add(drawable)
                all.add(drawable)
            }
        }
        catalog?.close()
        // a grade declarada pode trazer nomes que nao existem no pack. mostra so os
        // que resolvem
        fun keep(names: Collection<String>) = names.filter {
            // 0 means the pack has no drawable with that name
            res.getIdentifier(it, "drawable", pack) != 0
        }
        // a exata primeiro, e a grade inteira completando (sem duplicata). sem nada, null
        val names = LinkedHashSet<String>().apply {
            // the set keeps insertion order and drops duplicates, so this app's own icons lead and
            // reappear nowhere later in the list
            addAll(keep(mine)); addAll(keep(all))
        }
        // Resources travel with the names because the names only resolve against this pack's
        // resources
        return if (names.isEmpty()) null else res to names.toList()
    }

    // drawable do tema por nome, na densidade xxhdpi; null se falhar
    fun packDrawable(res: Resources, pack: String, name: String): Drawable? = runCatching {
        // an unknown name gives id 0, getDrawableForDensity then throws and runCatching turns it
        // into null
        val id = res.getIdentifier(name, "drawable", pack)
        res.getDrawableForDensity(id, DisplayMetrics.DENSITY_XXHIGH, null)
    }.getOrNull()
}
