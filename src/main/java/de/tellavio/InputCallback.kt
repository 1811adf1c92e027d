/*
 * Receives the text a user typed into a dialog as a String.
 */
package de.tellavio

interface InputCallback {
    fun input(text: String)
}
