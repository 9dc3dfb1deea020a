/*
 * Wraps a string as a qualifier; toString gives the bare string.
 */
package app.value

/** Tells apart definitions of one type in the container; it is also the key of a qualified view model. */
data class Qualifier(val value: String) {
    override fun toString() = value
}
