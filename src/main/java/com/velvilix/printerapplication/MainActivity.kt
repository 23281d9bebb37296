/*
 * Collects order and customer details from a form, builds a receipt page from them and opens a
 * print screen with it. On start it fetches remote config and stores its working flag in default
 * shared preferences. Pressing the print button first checks the two required fields. It then adds
 * to a ThermalPrinterPage, in fixed order, a logo, the filled-in fields, store text resources
 * drawn in icon fonts, and footers. The page goes to PrintFragment, which is added over the root
 * view and put on the back stack.
 */
package com.velvilix.printerapplication

import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.velvilix.printerapplication.printer.PrintFragment
import com.velvilix.printerapplication.retrofit.ApiClient
import com.velvilix.printerapplication.retrofit.ApiResult
import com.velvilix.printerapplication.retrofit.safeApiCall
import com.velvilix.printerapplication.thermalprinter.ThermalPrinterPage
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Default shared preferences, assigned in onCreate before initiateConfig reads and writes
     * them.
     */
    private lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The config request runs asynchronously in lifecycleScope, so the form can be used before
        // any result arrives.
        initiateConfig()
        findViewById<Button>(R.id.btnPrint).setOnClickListener {
            // When a required field is empty, nothing is built or shown; isValid marks the field
            // that failed.
            if (isValid()) {
                val page = ThermalPrinterPage()
                page.addImage(BitmapFactory.decodeResource(resources, R.drawable.logo))
                page.addLineBreak(1)
                val etOrder = findViewById<EditText>(R.id.etOrder)
                // Optional fields print only when non-empty. Customer and address always print
                // because isValid has already required them.
                if (etOrder.length() > 0) {
                    page.addText("Order No: ${etOrder.text.toString()}")
                }
                val etCustomerName = findViewById<EditText>(R.id.etCustomerName)
                page.addText("Customer: ${etCustomerName.text.toString()}")
                val etContactNo = findViewById<EditText>(R.id.etContactNo)
                if (etContactNo.length() > 0) {
                    page.addText("Contact No: ${etContactNo.text.toString()}")
                }
                val etAddress = findViewById<EditText>(R.id.etAddress)
                page.addText("Address: ${etAddress.text.toString()}")
                val etProductName = findViewById<EditText>(R.id.etProductName)
                if (etProductName.length() > 0) {
                    page.addText("Product Name: ${etProductName.text.toString()}")
                }
                val etProductSize = findViewById<EditText>(R.id.etProductSize)
                if (etProductSize.length() > 0) {
                    page.addText("Product Size: ${etProductSize.text.toString()}")
                }
                val etAmount = findViewById<EditText>(R.id.etAmount)
                if (etAmount.length() > 0) {
                    page.addText("Bill Amount: Rs.${etAmount.text.toString()}")
                }
                // The divider before the remarks is added at most once. It goes here when the
                // extras text is non-blank; otherwise it goes inside the remarks branch, and only
                // if there are remarks.
                if (getString(R.string.extras).isNotBlank()) {
                    page.addText("___________________________")
                }
                val etRemarks = findViewById<EditText>(R.id.etRemarks)
                if (etRemarks.length() > 0) {
                    if (getString(R.string.extras).isBlank()) {
                        page.addText("___________________________")
                    }
                    page.addText(etRemarks.text.toString())
                }
                // Added even when the extras string is blank.
                page.addText(getString(R.string.extras))
                page.addText("___________________________")
                page.addText(getString(R.string.store_name))
                // Each getFont result is asserted non-null with !!, so a missing font throws while
                // the click is handled.
                page.addText(
                    getString(R.string.contact),
                    false,
                    ResourcesCompat.getFont(
                        this@MainActivity,
                        R.font.fa_solid
                    )!!
                )
                page.addText(
                    getString(R.string.social),
                    false,
                    Typeface.create(
                        ResourcesCompat.getFont(
                            this@MainActivity,
                            R.font.fa_brands
                        )!!, Typeface.BOLD
                    )
                )
                page.addText(
                    getString(R.string.address),
                    false,
                    Typeface.create(
                        ResourcesCompat.getFont(
                            this@MainActivity,
                            R.font.fa_solid
                        )!!, Typeface.BOLD
                    )
                )
                page.addText(getString(R.string.foot_note))
                page.addText("Powered By: Acme Labs")
                // Uses add rather than replace, so pressing back pops the fragment and shows the
                // form again.
                supportFragmentManager.beginTransaction()
                    .add(R.id.rootView, PrintFragment.newInstance(page)).addToBackStack("test")
                    .commit()
            }
        }
    }

    /**
     * Checks customer name, then address, and stops at the first empty one, so only one error is
     * shown at a time.
     */
    private fun isValid(): Boolean {
        val etCustomerName = findViewById<EditText>(R.id.etCustomerName)
        if (etCustomerName.length() == 0) {
            etCustomerName.error = "Required."
            return false
        }
        val etAddress = findViewById<EditText>(R.id.etAddress)
        if (etAddress.length() == 0) {
            etAddress.error = "Required."
            return false
        }
        return true
    }

    // Closes the activity when the remote config reports the app as not working.
    private fun initiateConfig() {
        lifecycleScope.launch {
            val apiService = ApiClient.client
            val result = safeApiCall { apiService.getConfig() }
            // Failed calls leave the stored flag as it was.
            if (result is ApiResult.Success) {
                pref.edit().putBoolean("WORKING", result.value.working).apply()
                // Reads back the value just put; apply updates the in-memory preferences at once,
                // so this sees the new flag.
                if (pref.getBoolean("WORKING", true).not()) {
                    this@MainActivity.finish()
                }
            }
        }
    }

}
