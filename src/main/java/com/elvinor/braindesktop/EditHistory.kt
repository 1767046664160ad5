/*
 * Keeps undo and redo as two deques of Edit records, each meaning "at start, the text old was
 * replaced by new". record pushes onto undo, clears redo, and may instead grow the newest entry
 * when the new edit continues it within MERGE_MS. undo and redo move one entry between the stacks
 * and return it, and the caller applies it in the matching direction. Times come from the caller
 * in milliseconds.
 */
package com.elvinor.braindesktop

import kotlin.collections.ArrayDeque

// historico de edicao do editor de codigo: pilha dupla (desfazer/refazer).
// registra cada edicao como delta (start, old -> new), entao nao copia o
// documento inteiro a cada tecla.
class EditHistory(private val limit: Int = 500) {

    /**
     * fields are var because merging rewrites the newest entry in place
     */
    class Edit(var start: Int, var old: String, var new: String, var time: Long)

    private val undo = ArrayDeque<Edit>()
    private val redo = ArrayDeque<Edit>()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    fun clear() {
        undo.clear()
        redo.clear()
    }

    // registra uma edicao. edicao continua a anterior (digitacao, backspace, delete)
    // funde numa entrada so (ate MERGE_MS de pausa), pra undo desfazer o BLOCO feito
    // numa sentada em vez de um caractere a cada Ctrl+Z
    fun record(start: Int, old: String, new: String, now: Long) {
        // an edit that changes nothing is ignored and leaves redo intact
        if (old == new) return
        redo.clear()                                  // edicao nova descarta o refazer
        val last = undo.lastOrNull()
        // merging is only tried within MERGE_MS of the newest entry, and refreshing its time lets
        // steady typing keep merging
        if (last != null && now - last.time < MERGE_MS && merge(last, start, old, new)) {
            last.time = now
            return
        }
        undo.addLast(Edit(start, old, new, now))
        // with the default limit, the 501st entry drops the oldest one
        if (undo.size > limit) undo.removeFirst()     // corta o mais velho em silencio
    }

    // tenta fundir a edicao nova na anterior (um unico intervalo (start,old)->new).
    // so funde continuacao de verdade (digitar/apagar a mesma area), nunca edicao
    // em regiao diferente (isso tem que virar entrada propria pra o desfazer voltar
    // por bloco certo). true = fundiu, nao precisa criar entrada nova
    private fun merge(last: Edit, start: Int, old: String, new: String): Boolean {
        // digitar/apagar a mesma regiao: troca o "new" do que tinha
        if (start == last.start && old == last.new) {
            // example: last (10,"","ab") followed by (10,"ab","abc") becomes the single entry
            // (10,"","abc")
            last.new = new
            return true
        }
        // digitacao continua LOGO ALEM do que ja foi digitado (sem old: insercao),
        // NAO comeca nova palavra: caso contrario "oi mundo" inteiro desfaria de uma vez
        if (old.isEmpty() && start == last.start + last.new.length) {
            // quebra de linha, ou ultimo char espaco e digitando outro -> nova palavra: fatia
            val boundary = new.contains('\n') || last.new.lastOrNull().let { it != null && it.isWhitespace() }
                && new.firstOrNull()?.isWhitespace() == false
            // && binds tighter than ||, so a newline always splits; otherwise it splits when the
            // last text ends in whitespace and the new one starts with a non-space, e.g. after "oi
            // " typing "m" opens a new entry while typing " " after "oi" merges
            if (!boundary) {
                last.new += new
                return true
            }
        }
        // backspace continua: apagando mais um char NO INICIO do que ja apagou
        if (new.isEmpty() && last.new.isEmpty()
            && start + old.length == last.start && !old.contains('\n')) {
            // example: last (2,"c","") then deleting "b" at 1 gives 1+1==2, so the entry becomes
            // (1,"bc","")
            last.start = start
            last.old = old + last.old
            return true
        }
        // forward-delete continua: apagando mais no mesmo ponto
        if (new.isEmpty() && last.new.isEmpty()
            && start == last.start && !old.contains('\n')) {
            // example: deleting "x" at 5 then "y" at 5 gives old "xy" at 5
            last.old = last.old + old
            return true
        }
        return false
    }

    /**
     * time 0 makes the moved entry too old for a later record to merge into, whenever now is at
     * least MERGE_MS
     */
    fun undo(): Edit? = undo.removeLastOrNull()?.also { it.time = 0; redo.addLast(it) }
    fun redo(): Edit? = redo.removeLastOrNull()?.also { it.time = 0; undo.addLast(it) }

    companion object {
        const val MERGE_MS = 1500L  // ate quanto de pausa ainda eh a MESMA sentada de digitar
    }
}
