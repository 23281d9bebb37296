package com.velvilix.printerapplication.printer

import androidx.lifecycle.ViewModel
import com.velvilix.printerapplication.thermalprinter.ThermalPrinterPage

/** Holds the page that the print screen previews and prints, scoped to the activity. */
class PrintViewModel : ViewModel() {
    /**
     * Kept in the ViewModel so the page outlives the activity being recreated.
     */
    var thermalPrinterPage: ThermalPrinterPage = ThermalPrinterPage()
}
