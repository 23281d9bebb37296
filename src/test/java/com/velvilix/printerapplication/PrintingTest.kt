/*
 * Prints through a fake printer stream and checks the bytes sent, the result dialog and the page
 * model. connect pairs one printer, routes its socket's output into a Printer and waits until
 * Print is enabled. print then taps Print and waits for the latest alert dialog, whose title gives
 * the outcome. decode parses the received bytes into raster images and line feeds, and dots
 * renders each page text the way the printing code does, so the two can be compared item by item.
 */
package com.velvilix.printerapplication

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.velvilix.printerapplication.printer.PrintViewModel
import com.velvilix.printerapplication.thermalprinter.PrintDataImage
import com.velvilix.printerapplication.thermalprinter.PrintDataText
import com.velvilix.printerapplication.thermalprinter.PrintUtilImage
import com.velvilix.printerapplication.thermalprinter.ThermalPrinterPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingTest {
    /** The printer's end of the socket: keeps what the app writes, or refuses it. */
    private class Printer(val refuse: Boolean) : PipedOutputStream() {
        /**
         * Collects, in order, every byte that the write overloads accept.
         */
        val received = ByteArrayOutputStream()
        /**
         * The single-byte write goes through the array write, so refusal and recording apply to
         * both overloads.
         */
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (refuse) throw IOException("paper jam")
            received.write(b, off, len)
        }
        /**
         * Flush and close do nothing, so closing or flushing from the app side neither fails nor
         * discards what was received.
         */
        override fun flush() {}
        override fun close() {}
    }

    /** Opens the print screen and waits until it has connected to the printer behind the socket it returns. */
    private fun connect(printer: Printer): Pair<Fragment, BluetoothSocket> {
        val (device) = bluetooth(true, "00:11:22:33:44:88" to PRINTER)
        val socket = device.printerSocket()
        // This is the socket the app connects through, so everything the app writes goes to
        // printer.
        Shadow.extract<ShadowBluetoothSocket>(socket).setOutputStream(printer)
        val screen = launchForm().openPrintScreen()
        waitUntil { screen.view<View>(R.id.btnPrint).isEnabled }
        return screen to socket
    }

    private fun print(printer: Printer): Pair<MainActivity, AlertDialog> {
        val (screen) = connect(printer)
        val activity = screen.requireActivity() as MainActivity
        val button = screen.view<View>(R.id.btnPrint)
        button.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(button.isEnabled)
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    private val AlertDialog.title get() = Shadow.extract<ShadowAlertDialog>(this).title.toString()

    /** Splits what was sent into raster images (rows of dots as '#' and ' ') and line feeds ("\n"). */
    private fun decode(bytes: ByteArray): List<String> {
        val items = mutableListOf<String>()
        var i = 0
        while (i < bytes.size) {
            // A lone 0x0A byte is a line feed; any other byte must begin a GS v 0 raster header.
            if (bytes[i] == 0x0A.toByte()) {
                items += "\n"
                i++
                continue
            }
            assertEquals(listOf(0x1D, 0x76, 0x30, 0x00), (i until i + 4).map { bytes[it].toInt() })
            // Width and height are little-endian 16-bit values, and masking with 0xFF stops bytes
            // above 127 from turning negative. A width of 48 bytes is 384 dots.
            val width = (bytes[i + 4].toInt() and 0xFF) + (bytes[i + 5].toInt() and 0xFF) * 256
            val rows = (bytes[i + 6].toInt() and 0xFF) + (bytes[i + 7].toInt() and 0xFF) * 256
            i += 8
            assertEquals(48, width)
            // Each row becomes width*8 characters, with the bit for x read from byte x/8 and the
            // highest bit leftmost; afterwards i skips the rows*width image bytes.
            items += (0 until rows).joinToString("\n") { row ->
                (0 until width * 8).joinToString("") { x ->
                    if (bytes[i + row * width + x / 8].toInt() and (0x80 shr (x % 8)) != 0) "#" else " "
                }
            }
            i += rows * width
        }
        return items
    }

    /** The dots expected for a text: its dark pixels as the preview draws it. */
    private fun dots(text: PrintDataText): String {
        val bitmap = PrintUtilImage.convertTextToBitmap(text.text, text.center, text.typeface)
        return (0 until bitmap.height).joinToString("\n") { y ->
            (0 until bitmap.width).joinToString("") { x -> if (Color.red(bitmap.getPixel(x, y)) < 128) "#" else " " }
        }
    }

    @Test
    fun printSendsEachItemAsARasterImageThenFinishes() {
        val printer = Printer(refuse = false)
        val (activity, dialog) = print(printer)
        assertEquals(activity.getString(R.string.print_finished), dialog.title)

        val sent = decode(printer.received.toByteArray())
        val items = ViewModelProvider(activity)[PrintViewModel::class.java].thermalPrinterPage.pageItems
        // Only the non-blank texts are expected among the images sent between the line feeds.
        val texts = items.filterIsInstance<PrintDataText>().filter { it.text.isNotBlank() }
        // The logo is sent first, as one decoded row for each bitmap row.
        assertEquals((items[0] as PrintDataImage).bitmap.height, sent[0].lines().size)
        assertTrue(sent[0].contains('#'))
        // Two line feeds follow the logo and two end the job, with the text images between them in
        // page order.
        assertEquals(listOf("\n", "\n"), sent.subList(1, 3))
        assertEquals(texts.map { dots(it) }, sent.subList(3, sent.size - 2))
        assertEquals(listOf("\n", "\n"), sent.takeLast(2))

        // Dismissing the finished dialog closes the print screen, which leaves no fragment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun aFailedWriteShowsErrorPrinting() {
        val (activity, dialog) = print(Printer(refuse = true))
        assertEquals(activity.getString(R.string.error_printing), dialog.title)
        assertFalse(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun printingWhileThePrinterReconnectsWaitsForItAndFailsWhenItIsGone() {
        val (screen, socket) = connect(Printer(refuse = false))
        val activity = screen.requireActivity()
        // The printer drops; while it reconnects the screen says so and Print stays enabled
        Shadow.extract<ShadowBluetoothSocket>(socket).blockConnect()
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        waitUntil { screen.view<TextView>(R.id.tvStatus).text == activity.getString(R.string.connecting) }
        screen.view<View>(R.id.btnPrint).performClick()
        // Closing the socket ends the held connection attempt, so the waiting print fails and
        // shows error_printing.
        socket.close()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(activity.getString(R.string.error_printing), ShadowAlertDialog.getLatestAlertDialog().title)
    }

    @Test
    fun itemsCanBeRemovedAndThePageCleared() {
        val page = ThermalPrinterPage()
        assertTrue(page.isEmpty)
        page.addText("first")
        page.addLineBreak(2)
        page.addText("second", center = true)
        // Removing index 1 drops the line break and keeps the two texts in their order.
        page.removeItem(1)
        assertEquals(listOf("first", "second"), page.pageItems.map { (it as PrintDataText).text })
        page.clearPage()
        assertTrue(page.isEmpty)
    }
}
