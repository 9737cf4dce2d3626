/*
 * An immutable name and phone number pair for one speed-dial slot.
 */
package com.zaldevel.helixphone.viewmodels

data class SpeedDialEntry(val name: String, val number: String)
