/*
 * Items a page can hold: text with its alignment and typeface, a bitmap, or a run of blank lines.
 */
package com.velvilix.printerapplication.thermalprinter

import android.graphics.Bitmap
import android.graphics.Typeface

/** An item of a [ThermalPrinterPage]. */
sealed class PrintData

class PrintDataText(val text: String, val center: Boolean, val typeface: Typeface) : PrintData()

class PrintDataImage(val bitmap: Bitmap) : PrintData()

class PrintDataBreak(val lines: Int) : PrintData()
