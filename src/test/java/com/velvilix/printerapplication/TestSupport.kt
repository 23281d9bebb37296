package com.velvilix.printerapplication

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.UUID

/**
 * The device class given to paired printers; devices of other classes are not offered.
 */
const val PRINTER = 1664

/** Runs the main looper until [done] holds; fails after ten seconds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // check throws IllegalStateException, which fails the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        // The sleep lets work on other threads, such as the socket or HTTP call, progress between
        // idles.
        Thread.sleep(10)
    }
}

/** Sets the phone's Bluetooth on or off, with these paired devices (address to device class). */
fun bluetooth(enabled: Boolean, vararg paired: Pair<String, Int>): List<BluetoothDevice> {
    val adapter = Shadow.extract<ShadowBluetoothAdapter>(BluetoothAdapter.getDefaultAdapter())
    adapter.setEnabled(enabled)
    val devices = paired.map { (address, deviceClass) ->
        ShadowBluetoothDevice.newInstance(address).also {
            Shadow.extract<ShadowBluetoothDevice>(it).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, deviceClass))
            )
        }
    }
    // Replaces the whole bonded set, so a later call drops devices from an earlier one.
    adapter.setBondedDevices(devices.toSet())
    return devices
}

/** Robolectric hands out one socket a device: the one that the app will connect through. */
fun BluetoothDevice.printerSocket(): BluetoothSocket =
    createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

/** Launches the app with its config call pointed at a closed port, so it stays open. */
fun formController(): ActivityController<MainActivity> {
    // A system property lasts for the whole JVM, so every launch sets its own.
    System.setProperty("config.base.url", "http://localhost:1/")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun launchForm(): MainActivity = formController().get()

fun MainActivity.fill(vararg fields: Pair<Int, String>) =
    fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

/** Taps Print on the form and returns the print screen it opens. */
fun MainActivity.tapPrint(): Fragment? {
    findViewById<View>(R.id.btnPrint).performClick()
    // Fragment transactions commit asynchronously; idling runs them before fragments are read.
    ShadowLooper.idleMainLooper()
    // Null when nothing opened, for example when a required field was empty.
    return supportFragmentManager.fragments.lastOrNull()
}

fun MainActivity.openPrintScreen(): Fragment {
    // The two required fields; without them Print opens nothing.
    fill(R.id.etCustomerName to "Alice", R.id.etAddress to "1 Hill Road")
    return tapPrint()!!
}

/**
 * Throws on a missing id rather than returning null.
 */
fun <T : View> Fragment.view(id: Int): T = requireView().findViewById<T>(id)!!
