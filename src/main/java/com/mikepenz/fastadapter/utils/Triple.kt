/*
 * Holds three values; @JvmField lets Java read them as plain fields instead of getters.
 */
package com.mikepenz.fastadapter.utils

data class Triple<T, U, V> (
    @JvmField val first: T,
    @JvmField val second: U,
    @JvmField val third: V
)
