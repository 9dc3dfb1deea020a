/*
 * Holds four card views; rootCard casts the first to CardView and throws otherwise.
 */
package holders

import androidx.cardview.widget.CardView

/** Four views of a card, the card itself first. */
data class Quad<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D) {
    fun rootCard() = first as CardView
}
