/*
 * Wraps a single component reference string; equality compares by that string.
 */
package de.tellavio

data class BatchIconChangedEvent(val componentRef: String)
