/*
 * Drives a Bluetooth thermal printer. It lists the bonded devices whose class matches a printer
 * constant, restores the last chosen one from shared preferences, opens an RFCOMM socket on IO
 * coroutines, and streams page items as image data or line feeds. The constructor registers the
 * object as a receiver for adapter-state and ACL-disconnect broadcasts, and every broadcast clears
 * isConnected. On-state, off-state and disconnect events also rescan through initPrinters, which
 * reconnects when Bluetooth is enabled. printPage always connects first and then takes the
 * socket's output stream, which the private print helpers write to, while status goes out through
 * LiveData.
 */
package com.velvilix.printerapplication.thermalprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.velvilix.printerapplication.PREFERENCE_SETTINGS
import com.velvilix.printerapplication.SELECTED_PRINTER_ADDRESS
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThermalPrinter(context: Context) : BroadcastReceiver() {
    companion object {
        val PAPER_WIDTH = 48
        val PAPER_WIDTH_PX = 384
        val FONT_SIZE = 3
        val FONT_SIZE_PX = 24
        val LINE_SPACING = 30
    }

    /**
     * Compared with each bonded device's deviceClass in initPrinters, so only devices reporting
     * exactly this value are offered.
     */
    private val BLUETOOTH_CLASS_DEVICE_PRINTER = 1664
    /**
     * Serial Port Profile service UUID, used to create the RFCOMM socket to the printer.
     */
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * A single line-feed byte, written to advance the paper one line.
     */
    private val FEED_LINE = byteArrayOf(0x0A)

    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    /**
     * Volatile because IO coroutines write it and broadcasts clear it from another thread.
     */
    @Volatile
    var isConnected: Boolean = false
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val printingDevices = mutableListOf<BluetoothDevice>()

    private val preferences =
        context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE)

    var selectedDevice: BluetoothDevice? = null
        set(value) {
            // The address is persisted before the field changes, so a null device stores null and
            // initSavedData then falls back to its empty default.
            preferences.edit().putString(SELECTED_PRINTER_ADDRESS, value?.address).apply()
            field = value
        }

    var printerStatus: MutableLiveData<ThermalPrinterStatus> = MutableLiveData()
    var isConnecting: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * Registration happens before the first scan so adapter changes are caught from construction
     * on.
     */
    init {
        val broadcastIntentFilter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        broadcastIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(this, broadcastIntentFilter)

        initPrinters()
    }

    /**
     * The list is cleared first, so when the adapter is missing or disabled it stays empty and
     * later connects report PRINTER_NOT_FOUND.
     */
    private fun initPrinters() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        printingDevices.clear()
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter!!.isEnabled) {
                printingDevices.addAll(bluetoothAdapter!!.bondedDevices.filter {
                    it.bluetoothClass.deviceClass == BLUETOOTH_CLASS_DEVICE_PRINTER
                })
                // Restoring the saved choice before connecting makes the remembered printer win
                // over the first-in-list fallback in connectToDevice.
                initSavedData()
                connectToDevice()

            } else {
                printerStatus.value = ThermalPrinterStatus.BLUETOOTH_ERROR
            }
        } else {
            printerStatus.value = ThermalPrinterStatus.BLUETOOTH_ERROR
            // No Bluetooth
        }
    }

    /**
     * If several devices share the saved address the last one wins. If none match, selectedDevice
     * keeps whatever value it had before.
     */
    private fun initSavedData() {
        if (printingDevices.isNotEmpty()) {
            val savedDeviceAddress =
                preferences.getString(SELECTED_PRINTER_ADDRESS, "")!!
            if (savedDeviceAddress.isNotEmpty()) {
                printingDevices.forEach {
                    if (it.address == savedDeviceAddress) {
                        selectedDevice = it
                    }
                }
            }
        }
    }

    /**
     * Returns the backing list itself, so later rescans change what callers hold.
     */
    fun getPairedPrinters(): List<BluetoothDevice> {
        return printingDevices
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action

        // Every broadcast drops the flag, so the next connectToDevice opens a fresh socket.
        this.isConnected = false

        println("Broadcast received: $intent")
        if (action.equals(
                BluetoothAdapter.ACTION_STATE_CHANGED
            )
        ) {
            // Only the settled on and off states trigger a rescan, and transitional states just
            // reset the flag.
            when (intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR
            )) {
                BluetoothAdapter.STATE_ON -> {
                    initPrinters()
                }
                BluetoothAdapter.STATE_OFF -> {
                    initPrinters()
                }
            }
        }

        if (action.equals(
                BluetoothDevice.ACTION_ACL_DISCONNECTED
            )
        ) {
            initPrinters()
        }
    }

    /**
     * Three cases: a selected device is connected, an empty list reports PRINTER_NOT_FOUND, or the
     * first listed printer is chosen. For example, with two printers and no selection, index 0 is
     * saved through the setter and a nested connect is launched and awaited.
     */
    fun connectToDevice(): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            if (selectedDevice != null) {
                try {
                    // Already connected means no new socket, so printPage can call this before
                    // every page.
                    if (!isConnected) {
                        bluetoothSocket = selectedDevice!!.createRfcommSocketToServiceRecord(SPP_UUID)
                        // An active discovery scan slows RFCOMM connections, so it is stopped
                        // first.
                        bluetoothAdapter?.cancelDiscovery()
                        isConnecting.postValue(true)
                        // Blocks until the link is up or throws IOException, which the catch turns
                        // into PRINTER_DISCONNECTED.
                        bluetoothSocket?.connect()
                        isConnected = true
                        isConnecting.postValue(false)
                        printerStatus.postValue(ThermalPrinterStatus.PRINTER_CONNECTED)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    isConnecting.postValue(false)
                    isConnected = false
                    printerStatus.postValue(ThermalPrinterStatus.PRINTER_DISCONNECTED)
                }
            } else if (printingDevices.isEmpty()) {
                printerStatus.postValue(ThermalPrinterStatus.PRINTER_NOT_FOUND)
            } else {
                selectedDevice = printingDevices[0]
                // The nested call now sees a non-null selectedDevice and takes the connect branch.
                connectToDevice().join()
            }
        }
    }

    /**
     * The stream is closed before its socket; any IOException is only logged, and the flag is
     * cleared regardless.
     */
    fun disconnect() {
        try {
            if (outputStream != null) {
                outputStream!!.close()
            }
            if (bluetoothSocket != null) {
                bluetoothSocket!!.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        isConnected = false
    }

    /**
     * The work runs on IO, and the callback is invoked on the main thread with FINISHED or with
     * FAILED for any exception.
     */
    fun printPage(
        page: ThermalPrinterPage,
        printStatus: (PrintStatus) -> Unit = { _ -> }
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                connectToDevice().join()
                if (!isConnected) throw IOException("Printer not connected")
                // The stream is fetched again after each connect so it belongs to the current
                // socket.
                outputStream = bluetoothSocket?.outputStream

                // Items of any other type are skipped silently.
                for (data in page.pageItems) {
                    if (data is PrintDataText) {
                        printTextAsImage(data)
                    } else if (data is PrintDataImage) {
                        printImage(data)
                    } else if (data is PrintDataBreak) {
                        printLineBreak(data)
                    }
                }

                // Two trailing feeds follow the last item of every page.
                outputStream?.write(FEED_LINE)
                outputStream?.write(FEED_LINE)

                withContext(Dispatchers.Main) {
                    printStatus(PrintStatus.FINISHED)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    printStatus(PrintStatus.FAILED)
                }
                e.printStackTrace()
            }
        }
    }

    private fun printImage(imageData: PrintDataImage) {
        PrintUtilImage(imageData.bitmap, outputStream)
        // Pushes buffered image bytes out before the next item is written.
        outputStream?.flush()
    }

    private fun printText(textData: PrintDataText) {
        if (isConnected) {
            outputStream!!.write(byteArrayOf())
            if (textData.center) {
                outputStream!!.write(byteArrayOf())
            }
            // Kotlin's toByteArray encodes the text as UTF-8.
            outputStream!!.write(textData.text.toByteArray())
            if (textData.center) {
                outputStream!!.write(byteArrayOf())
            }
            outputStream!!.write(FEED_LINE)
        }
        outputStream?.flush()
    }

    /**
     * Prints a text as an image instead of using the printer's text buffer
     */
    private fun printTextAsImage(textData: PrintDataText) {
        // Blank or whitespace-only text prints nothing, not even a line feed.
        if (!isConnected || textData.text.isBlank()) return
        
        PrintUtilImage(
            text = textData.text,
            center = textData.center,
            outputStream = outputStream,
            typeface = textData.typeface
        )
    }

    private fun printLineBreak(printDataBreak: PrintDataBreak) {
        if (isConnected) {
            // The range is inclusive, so lines = 2 writes three feeds and lines = 0 still writes
            // one.
            for (i in 0..printDataBreak.lines) {
                outputStream?.write(FEED_LINE)
            }
        }
    }
}
