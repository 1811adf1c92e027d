/*
 * Immutable value holding one boolean flag that defaults to false when omitted.
 */
package de.tellavio

data class ActivateAdminModeEvent(val appswitcherEnabled: Boolean = false)
