/*
 * Drives the print screen over Robolectric's Bluetooth shadows. Each test sets the Bluetooth state
 * and paired devices with bluetooth(), opens the screen from a filled form, then waits on the
 * status text and checks which controls are enabled or shown. waitForStatus resolves the string
 * resource once and runs the main looper until tvStatus shows that string. The cases are Bluetooth
 * turned on by broadcast, no paired printer, a reconnect that relists the printers, the remembered
 * choice, a refused connection, recreation by the system and what the preview draws.
 */
package com.velvilix.printerapplication

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowLooper
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintScreenTest {
    private fun Fragment.waitForStatus(status: Int) {
        val expected = getString(status)
        waitUntil { view<TextView>(R.id.tvStatus).text == expected }
    }

    private fun Fragment.shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    /**
     * The preview's scroll view holds one LinearLayout, and its children are the page's drawn
     * items.
     */
    private fun Fragment.preview() = view<ScrollView>(R.id.printPreview).getChildAt(0) as LinearLayout

    @Test
    fun bluetoothOffShowsTheErrorAndTurningItOnFindsThePrinter() {
        bluetooth(false)
        val activity = launchForm()
        val screen = activity.openPrintScreen()
        screen.waitForStatus(R.string.bluetooth_error)
        assertFalse(screen.view<View>(R.id.btnPrint).isEnabled)

        // The paired devices are changed before the broadcast, so the screen's reaction to
        // STATE_ON finds the printer.
        bluetooth(true, "00:11:22:33:44:55" to PRINTER)
        activity.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
        )
        screen.waitForStatus(R.string.bluetooth_connected)
        assertTrue(screen.view<View>(R.id.btnPrint).isEnabled)
    }

    @Test
    fun withNoPairedPrinterItSaysNotFoundAndOffersReconnect() {
        // This paired device's class is not PRINTER, so it is not offered and the picker's list
        // stays empty.
        bluetooth(true, "00:11:22:33:44:66" to 0x200)
        val screen = launchForm().openPrintScreen()
        screen.waitForStatus(R.string.printer_not_found)
        assertTrue(screen.shown(R.id.btnReconBluetooth))
        assertEquals(0, screen.view<AutoCompleteTextView>(R.id.atvPrinterList).adapter.count)
    }

    @Test
    fun theFirstPrinterConnectsAndTheChosenOneIsRemembered() {
        val (first, second) = bluetooth(true, "00:11:22:33:44:01" to PRINTER, "00:11:22:33:44:02" to PRINTER)
        val activity = launchForm()
        val screen = activity.openPrintScreen()
        screen.waitForStatus(R.string.bluetooth_connected)
        assertTrue(screen.view<View>(R.id.btnPrint).isEnabled)
        val picker = screen.view<AutoCompleteTextView>(R.id.atvPrinterList)
        // The first paired printer is the one connected, and its address fills the picker.
        assertEquals(first.address, picker.text.toString())
        assertTrue(screen.view<TextInputLayout>(R.id.tilPrinterList).isEnabled)

        // A disconnect broadcast reconnects and lists the paired printers again, each once
        val adapter = picker.adapter
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        // A new adapter instance shows that the list was rebuilt after the reconnect.
        waitUntil { picker.adapter !== adapter }
        // Setting the address filters the list (BluetoothDevice shows itself masked): clear the filter
        (picker.adapter as ArrayAdapter<*>).filter.filter("")
        waitUntil { picker.adapter.count > 0 }
        assertEquals(listOf(first, second), (0 until picker.adapter.count).map { picker.adapter.getItem(it) })

        // Choosing position 1 saves the second printer's address under SELECTED_PRINTER_ADDRESS in
        // the PREFERENCE_SETTINGS preferences.
        picker.onItemClickListener.onItemClick(null, null, 1, 0)
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCE_SETTINGS, 0)
        assertEquals(second.address, preferences.getString(SELECTED_PRINTER_ADDRESS, null))

        screen.view<View>(R.id.btnExit).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        val next = activity.tapPrint()!!
        // A fresh print screen opened after Exit shows the remembered second address rather than
        // the first.
        waitUntil { next.view<AutoCompleteTextView>(R.id.atvPrinterList).text.toString() == second.address }
    }

    @Test
    fun aFailedConnectionSaysDisconnectedAndOffersReconnect() {
        val (printer) = bluetooth(true, "00:11:22:33:44:77" to PRINTER)
        // Closed, the socket's connect throws this exception
        val socket = printer.printerSocket()
        Shadow.extract<ShadowBluetoothSocket>(socket).setConnectException(IOException("refused"))
        socket.close()
        val screen = launchForm().openPrintScreen()
        screen.waitForStatus(R.string.printer_disconnected)
        assertTrue(screen.shown(R.id.btnReconBluetooth))
        assertFalse(screen.view<View>(R.id.btnPrint).isEnabled)
        assertFalse(screen.view<View>(R.id.tilPrinterList).isEnabled)
    }

    @Test
    fun aScreenRecreatedByTheSystemStillPreviewsThePage() {
        bluetooth(false)
        val form = formController()
        // With Bluetooth off the preview comes from the page alone, so its child count before
        // recreation serves as the baseline.
        val count = form.get().openPrintScreen().preview().childCount
        form.recreate()
        ShadowLooper.idleMainLooper()
        // After recreate the print screen is restored as the last fragment and must preview the
        // same number of items.
        assertEquals(count, form.get().supportFragmentManager.fragments.last().preview().childCount)
    }

    @Test
    fun thePreviewDrawsTheLogoAndEachTextLine() {
        bluetooth(false)
        val activity = launchForm()
        // The order number is filled so that its line is on the page, which is one of the images
        // counted below.
        activity.fill(R.id.etOrder to "42")
        val preview = activity.openPrintScreen().preview()
        val images = (0 until preview.childCount).map { preview.getChildAt(it) }.filterIsInstance<ImageView>()
        // logo, order, customer, address, 2 separators, extras and the 6 shop lines
        assertEquals(13, images.size)
        images.forEach { image ->
            val bitmap = (image.drawable as BitmapDrawable).bitmap
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // Each image needs at least one opaque pixel with a low red value, which shows that
            // its text or logo was actually drawn.
            assertTrue(pixels.any { Color.red(it) < 100 && Color.alpha(it) > 200 })
        }
    }
}
