package com.velvilix.printerapplication.thermalprinter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream

/**
 * Turns a bitmap, or a text drawn to one, into printer dots (a dark pixel gives a dot) and writes
 * them to the stream, when there is one, as an ESC/POS raster bit image: GS v 0, then
 * [ThermalPrinter.PAPER_WIDTH] bytes a row, the leftmost dot in the highest bit.
 */
class PrintUtilImage(bitmap: Bitmap, outputStream: OutputStream?) {

    constructor(text: String, center: Boolean, outputStream: OutputStream?, typeface: Typeface) :
        this(convertTextToBitmap(text, center, typeface), outputStream)

    /**
     * With a null stream the safe call skips its argument, so rasterImage never runs and
     * construction does nothing.
     */
    init {
        outputStream?.write(rasterImage(bitmap))
    }

    private fun rasterImage(bitmap: Bitmap): ByteArray {
        val bytesPerRow = ThermalPrinter.PAPER_WIDTH
        val rows = bitmap.height
        // An 8-byte header, then PAPER_WIDTH bytes a row. With 48 and a 153-row logo that is 8 +
        // 48 × 153 = 7352 bytes. A new ByteArray is all zero, so unset dots stay blank.
        val image = ByteArray(8 + bytesPerRow * rows)
        // Width and height go low byte first, so 153 rows gives 0x99, 0x00. A height over 65535
        // rows does not fit.
        byteArrayOf(0x1D, 0x76, 0x30, 0x00, bytesPerRow.toByte(), (bytesPerRow shr 8).toByte(),
            rows.toByte(), (rows shr 8).toByte()).copyInto(image)
        val pixels = IntArray(bitmap.width * rows)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, rows)
        for (y in 0 until rows) {
            // Dots past PAPER_WIDTH × 8 are cut off, and a narrower bitmap leaves the rest of each
            // row blank.
            for (x in 0 until minOf(bitmap.width, bytesPerRow * 8)) {
                if (isDark(pixels[y * bitmap.width + x])) {
                    val index = 8 + y * bytesPerRow + x / 8
                    // For example, x = 10 sets bit 0x20 of the row's byte 1.
                    image[index] = (image[index].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
        }
        return image
    }

    /**
     * Pixels with alpha below 128 never print. The weights sum to 1000, so mid grey (128, 128,
     * 128) gives exactly 128000 and is not dark.
     */
    private fun isDark(color: Int): Boolean =
        Color.alpha(color) >= 128 &&
            Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128_000

    companion object {
        /** Draws the text black on white, wrapped to the paper's width, centred when asked. */
        @Suppress("DEPRECATION")
        fun convertTextToBitmap(text: String, center: Boolean, typeface: Typeface): Bitmap {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = ThermalPrinter.FONT_SIZE_PX.toFloat()
                this.typeface = typeface
            }
            val alignment = if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL
            val layout = StaticLayout(text, paint, ThermalPrinter.PAPER_WIDTH_PX, alignment, 1f, 0f, false)
            // At least one row, because createBitmap rejects a zero height and empty text has a
            // zero-height layout.
            val bitmap = Bitmap.createBitmap(ThermalPrinter.PAPER_WIDTH_PX, maxOf(layout.height, 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // A new bitmap is transparent. Filling it white makes the background read as white,
            // not as black with no alpha.
            canvas.drawColor(Color.WHITE)
            layout.draw(canvas)
            return bitmap
        }
    }
}
