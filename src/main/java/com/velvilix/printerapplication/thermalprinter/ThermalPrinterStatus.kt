package com.velvilix.printerapplication.thermalprinter

/**
 * Connection states of the thermal printer.
 */
enum class ThermalPrinterStatus {
    /**
     * The order of constants sets their ordinal values, so reordering changes any code that
     * compares or stores ordinals.
     */
    BLUETOOTH_CONNECTING, BLUETOOTH_ERROR, PRINTER_DISCONNECTED, PRINTER_CONNECTED, PRINTER_NOT_FOUND
}
