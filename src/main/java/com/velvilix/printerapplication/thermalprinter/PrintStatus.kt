package com.velvilix.printerapplication.thermalprinter

/**
 * Outcomes of printing a page.
 */
enum class PrintStatus {
    /**
     * Only these two outcomes; there is no value for printing in progress.
     */
    FINISHED, FAILED
}
