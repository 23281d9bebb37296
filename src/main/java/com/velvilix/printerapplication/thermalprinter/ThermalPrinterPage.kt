package com.velvilix.printerapplication.thermalprinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * ThermalPrinterPage is a helper for composing a printable page and generating an Android preview.
 */
class ThermalPrinterPage {

    private val mutablePageItems = mutableListOf<PrintData>()

    /** Read-only view of the items added to the page. */
    val pageItems: List<PrintData>
        get() = mutablePageItems

    /** Adds text to the printable page. */
    fun addText(text: String, center: Boolean = false, typeface: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)) {
        mutablePageItems.add(PrintDataText(text, center, typeface))
    }

    /** Adds and resizes an image bitmap for thermal printing. */
    fun addImage(bitmap: Bitmap) {
        val resizedBitmap = getResizedBitmap(bitmap)
        mutablePageItems.add(PrintDataImage(resizedBitmap))
    }

    /** Adds one or more line breaks to the printable page. */
    fun addLineBreak(lines: Int = 1) {
        mutablePageItems.add(PrintDataBreak(lines))
    }

    /** Removes an item from the printable page. */
    fun removeItem(pos: Int) {
        // Throws IndexOutOfBoundsException when pos is outside the current item list.
        mutablePageItems.removeAt(pos)
    }

    /** Resizes the image to the printer's usable paper width while preserving aspect ratio. */
    private fun getResizedBitmap(originalBitmap: Bitmap): Bitmap {
        // A zero-height bitmap gives an infinite ratio and a height of 0, which createScaledBitmap
        // rejects; a zero width gives a ratio of 0 and an overflowing height.
        val aspectRatio = originalBitmap.width.toFloat() / originalBitmap.height.toFloat()
        val width = ThermalPrinter.PAPER_WIDTH_PX
        // Height follows the fixed paper width, so a 200x100 source with a 384 px width becomes
        // 384x192; images narrower than the paper are scaled up.
        val height = (width / aspectRatio).toInt()
        // Passing false turns off filtering, so scaled edges stay hard.
        return Bitmap.createScaledBitmap(originalBitmap, width, height, false)
    }

    /** Returns whether this page has no printable items. */
    val isEmpty: Boolean
        get() = pageItems.size <= 0

    /** Resets this page to an empty printable page. */
    fun clearPage() {
        mutablePageItems.clear()
    }

    /** Creates an Android view that previews this page. */
    fun getAndroidPreview(context: Context): LinearLayout {
        val layout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
        }

        fun imageView(image: Bitmap) = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            setImageBitmap(image)
        }

        fun textImageView(text: Bitmap) = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            setImageBitmap(text)
        }

        fun lineBreakView(lines: Int) = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ThermalPrinter.LINE_SPACING * lines
            )
        }

        if (pageItems.isEmpty()) {
            return layout
        }

        for (printData in pageItems) {
            when (printData) {
                is PrintDataText -> {
                    // Blank text adds nothing to the preview, not even its trailing gap.
                    if (printData.text.isNotBlank()) {
                        val image = PrintUtilImage.convertTextToBitmap(printData.text, printData.center, printData.typeface)
                        layout.addView(textImageView(image))
                        // Each shown text item is followed by a fixed two-line gap.
                        layout.addView(lineBreakView(2))
                    }
                }
                is PrintDataImage -> layout.addView(imageView(printData.bitmap))
                is PrintDataBreak -> layout.addView(lineBreakView(printData.lines + 1))
            }
        }

        return layout
    }

}
