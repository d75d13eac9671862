/*
 * Stands in for the game SDK's pair. Pairs compare by value, so a set of
 * (productId, type) pairs holds each pair once.
 */
package games.my.mrgs.utils

data class MRGSPair<F, S>(val first: F, val second: S)
