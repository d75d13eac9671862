/*
 * Stands in for the game SDK's consumer: takes one value, returns nothing.
 */
package games.my.mrgs.utils.optional

fun interface Consumer<T> {
    fun accept(value: T)
}
