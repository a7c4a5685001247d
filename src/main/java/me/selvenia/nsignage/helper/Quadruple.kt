/*
 * Holds four values of one type T, with data-class equality.
 */
package me.selvenia.nsignage.helper

data class Quadruple<T>(
    val first: T,
    val second: T,
    val third: T,
    val fourth: T
)
