/*
 * Preference key names for settings and the selected printer address.
 */
package com.velvilix.printerapplication

const val PREFERENCE_SETTINGS = "settings_meter_mark"
const val SELECTED_PRINTER_ADDRESS = "SELECTED_PRINTER"
