/*
 * Shows a preview of a thermal-printer page and prints it over Bluetooth, keeping a status row in
 * step with the printer connection. onActivityCreated stores the page in the activity-scoped view
 * model and creates a ThermalPrinter. Its printerStatus and isConnecting observers set the status
 * icon, text, print button and reconnect button, and every status change also rebuilds the
 * paired-printer picker. Printing goes through printPage, whose callback shows a result dialog and
 * re-enables the button. onDestroy disconnects the printer and unregisters it as a broadcast
 * receiver.
 */
package com.velvilix.printerapplication.printer

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.velvilix.printerapplication.R
import com.velvilix.printerapplication.dp
import com.velvilix.printerapplication.observeNullable
import com.velvilix.printerapplication.thermalprinter.PrintStatus
import com.velvilix.printerapplication.thermalprinter.ThermalPrinter
import com.velvilix.printerapplication.thermalprinter.ThermalPrinterPage
import com.velvilix.printerapplication.thermalprinter.ThermalPrinterStatus
import com.google.android.material.transition.MaterialFadeThrough
import kotlinx.android.synthetic.main.fragment_reading_print.*

class PrintFragment() : Fragment() {
  // Created in onActivityCreated; every listener and onDestroy use this one instance.
  private lateinit var thermalPrinter: ThermalPrinter

  // An empty page is the default for the no-argument constructor, which Android uses when it
  // recreates the fragment.
  private var thermalPrinterPage: ThermalPrinterPage = ThermalPrinterPage()

  // Used by newInstance to hand over the page to print.
  constructor(thermalPrinterPage: ThermalPrinterPage) : this() {
    this.thermalPrinterPage = thermalPrinterPage
  }

  // Scoped to the host activity, so the stored page outlives a recreated fragment.
  private val viewModel: PrintViewModel by activityViewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    exitTransition = MaterialFadeThrough()
    enterTransition = MaterialFadeThrough()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_reading_print, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // setOnApplyWindowInsetsListener needs API 20, so older devices keep the padding set in the
    // layout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      // Keep the bottom controls above the system navigation bar
      rootView.setOnApplyWindowInsetsListener { _, insets ->
        bottomLayout.setPadding(
          bottomLayout.paddingLeft,
          bottomLayout.paddingTop,
          bottomLayout.paddingRight,
          insets.systemWindowInsetBottom + 8.dp
        )
        // The insets are passed on unconsumed, so other views still receive them.
        return@setOnApplyWindowInsetsListener insets
      }
    }

    // Shown until the first status arrives.
    ivStatus.setImageResource(R.drawable.ic_bluetooth_connecting)

    // The page is handed to the activity-scoped view model so that the preview and print calls
    // read it from there, not from this fragment's field; a recreated fragment keeps the page there.
    if (savedInstanceState == null) viewModel.thermalPrinterPage = thermalPrinterPage

    thermalPrinter = ThermalPrinter(requireContext())
    thermalPrinter.printerStatus.observeNullable(
      viewLifecycleOwner
    ) {
      // Any status not listed here gets the same view as a disconnected printer.
      when (it) {
        ThermalPrinterStatus.BLUETOOTH_ERROR -> {
          bluetoothError(getString(R.string.bluetooth_error))
        }
        ThermalPrinterStatus.PRINTER_NOT_FOUND -> {
          printerNotFound(getString(R.string.printer_not_found))
        }
        ThermalPrinterStatus.PRINTER_CONNECTED -> {
          printerConnected(getString(R.string.bluetooth_connected))
        }
        ThermalPrinterStatus.PRINTER_DISCONNECTED -> {
          printerDisconnected(getString(R.string.printer_disconnected))
        }
        else -> {
          printerDisconnected(getString(R.string.printer_disconnected))
        }
      }
      // The picker is rebuilt on every status change, so the list and the shown selection match
      // the printer's current state.
      setUpPrinterSelection()
    }

    thermalPrinter.isConnecting.observeNullable(viewLifecycleOwner) {
      // Only true changes the view; when connecting ends, the status observer sets the final
      // state.
      if (it) {
        tvStatus.text = getString(R.string.connecting)
        btnReconBluetooth.visibility = View.GONE
        DrawableCompat.setTint(ivStatus.drawable, ContextCompat.getColor(requireContext(), R.color.grey_800))
        ivStatus.setImageResource(R.drawable.ic_bluetooth_connecting)
      }
    }

    // The preview is built from the view model's page, the same page that is printed.
    printPreview.addView(viewModel.thermalPrinterPage.getAndroidPreview(requireContext()))
    viewLoading.visibility = View.GONE
    btnPrint.setOnClickListener {
      // The button stays disabled and the overlay stays up until printPage calls back, which
      // blocks a second print meanwhile.
      btnPrint.isEnabled = false
      viewPrintingOverlay.visibility = View.VISIBLE
      thermalPrinter.printPage(viewModel.thermalPrinterPage) {
        when (it) {
          // This dialog cannot be cancelled, so the user must tap Finish, which pops this fragment
          // off the back stack.
          PrintStatus.FINISHED -> {
            AlertDialog.Builder(requireContext())
              .setTitle(getString(R.string.print_finished))
              .setCancelable(false)
              .setPositiveButton(getString(R.string.finish)) { _, _ ->
                requireActivity().supportFragmentManager.popBackStack()
              }
              .show()
          }
          // After a failure the dialog only closes, so the user stays here and can retry.
          PrintStatus.FAILED -> {
            AlertDialog.Builder(requireContext())
              .setTitle(getString(R.string.error_printing))
              .setPositiveButton(getString(R.string.okay), null)
              .show()
          }
          else -> {

          }
        }
        // Runs after every callback, whatever its status.
        btnPrint.isEnabled = true
        viewPrintingOverlay.visibility = View.GONE
      }
    }
    btnReconBluetooth.setOnClickListener {
      thermalPrinter.connectToDevice()
    }
    btnExit.setOnClickListener {
      requireActivity().supportFragmentManager.popBackStack()
    }
  }

  private fun setUpPrinterSelection() {
    atvPrinterList.setAdapter(
      ArrayAdapter<BluetoothDevice>(
        requireContext(),
        R.layout.list_single_line,
        thermalPrinter.getPairedPrinters()
      )
    )
    // Shows the chosen device's address, or no text when no device is selected.
    atvPrinterList.setText(thermalPrinter.selectedDevice?.address)

    // Picking an entry stores it as the selected device and starts connecting right away.
    atvPrinterList.setOnItemClickListener { _, _, i, _ ->
      val selectedDevice = (atvPrinterList.adapter.getItem(i) as BluetoothDevice)
      thermalPrinter.selectedDevice = selectedDevice
      thermalPrinter.connectToDevice()
    }

    // With one paired printer or none there is nothing to choose between, so the picker is
    // disabled; it is enabled again once the list grows.
    tilPrinterList.isEnabled = thermalPrinter.getPairedPrinters().size > 1
  }

  override fun onDestroy() {
    // The printer is disconnected before it is unregistered. Any exception from unregistering,
    // such as when the receiver was never registered, is only logged.
    thermalPrinter.disconnect()
    try {
      requireContext().unregisterReceiver(thermalPrinter)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    super.onDestroy()
  }

  // Unlike the two states below, a Bluetooth error leaves the reconnect button as it is.
  private fun bluetoothError(status: String) {
    tvStatus.text = status
    ivStatus.setImageResource(R.drawable.ic_bluetooth_disabled)
    btnPrint.isEnabled = false
    DrawableCompat.setTint(ivStatus.drawable, ContextCompat.getColor(requireContext(), R.color.state_error))
  }

  // Shows the reconnect button so the user can call connectToDevice again.
  private fun printerDisconnected(status: String) {
    tvStatus.text = status
    ivStatus.setImageResource(R.drawable.ic_print_disabled)
    btnPrint.isEnabled = false
    btnReconBluetooth.visibility = View.VISIBLE
    DrawableCompat.setTint(ivStatus.drawable, ContextCompat.getColor(requireContext(), R.color.state_error))
  }

  // The only state that enables printing.
  private fun printerConnected(status: String) {
    tvStatus.text = status
    ivStatus.setImageResource(R.drawable.ic_print)
    btnPrint.isEnabled = true
    DrawableCompat.setTint(ivStatus.drawable, ContextCompat.getColor(requireContext(), R.color.state_success))
  }

  // Same view as a disconnected printer, apart from the status text.
  private fun printerNotFound(status: String) {
    tvStatus.text = status
    ivStatus.setImageResource(R.drawable.ic_print_disabled)
    btnPrint.isEnabled = false
    btnReconBluetooth.visibility = View.VISIBLE
    DrawableCompat.setTint(ivStatus.drawable, ContextCompat.getColor(requireContext(), R.color.state_error))
  }

  companion object {
    val TAG: String = "READING_PRINT_FRAGMENT"

    /**
     * Passes the page through the secondary constructor.
     */
    fun newInstance(thermalPrinterPage: ThermalPrinterPage): PrintFragment {
      return PrintFragment(thermalPrinterPage)
    }
  }
}
