/*
 * Fills the receipt form, taps Print and checks the page written into PrintViewModel and the
 * form's validation. printedTexts checks the page's fixed head, a 384 by 153 logo bitmap followed
 * by a one-line break, and returns the texts that follow. shopLines lists the fixed tail that
 * comes after the entered fields. The tests cover a full form, empty optional fields and empty
 * required fields.
 */
package com.velvilix.printerapplication

import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.velvilix.printerapplication.printer.PrintFragment
import com.velvilix.printerapplication.printer.PrintViewModel
import com.velvilix.printerapplication.thermalprinter.PrintDataBreak
import com.velvilix.printerapplication.thermalprinter.PrintDataImage
import com.velvilix.printerapplication.thermalprinter.PrintDataText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiptFormTest {
    /**
     * The separator text is expected twice on the page: once after the entered fields and once
     * after the extras line.
     */
    private val separator = "___________________________"

    private fun MainActivity.printedTexts(): List<String> {
        val items = ViewModelProvider(this)[PrintViewModel::class.java].thermalPrinterPage.pageItems
        val logo = (items[0] as PrintDataImage).bitmap
        assertEquals(384 to 153, logo.width to logo.height)
        assertEquals(1, (items[1] as PrintDataBreak).lines)
        // Every item after the head must be text, or the cast fails the test.
        return items.drop(2).map { (it as PrintDataText).text }
    }

    private fun MainActivity.shopLines() = listOf(
        getString(R.string.extras), separator, getString(R.string.store_name), getString(R.string.contact),
        getString(R.string.social), getString(R.string.address), getString(R.string.foot_note), "Powered By: Acme Labs"
    )

    @Test
    fun printComposesTheReceiptAndOpensThePrintScreenOverTheForm() {
        val activity = launchForm()
        activity.fill(
            R.id.etOrder to "42", R.id.etCustomerName to "Alice", R.id.etContactNo to "5550100",
            R.id.etAddress to "1 Hill Road", R.id.etProductName to "Shirt", R.id.etProductSize to "M",
            R.id.etAmount to "250", R.id.etRemarks to "Fragile"
        )
        // A valid form opens PrintFragment on top of the form.
        assertTrue(activity.tapPrint() is PrintFragment)
        assertEquals(
            listOf(
                "Order No: 42", "Customer: Alice", "Contact No: 5550100", "Address: 1 Hill Road",
                "Product Name: Shirt", "Product Size: M", "Bill Amount: Rs.250", separator, "Fragile"
            ) + activity.shopLines(),
            activity.printedTexts()
        )
        // Dropping the final two of the last five items leaves the contact, social and address
        // lines. Contact is regular and the other two are bold.
        val fonts = ViewModelProvider(activity)[PrintViewModel::class.java].thermalPrinterPage.pageItems
            .takeLast(5).take(3).map { (it as PrintDataText).typeface.isBold }
        assertEquals(listOf(false, true, true), fonts)

        // Back pops the print screen, and the form keeps what was typed.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        assertEquals("Fragile", activity.findViewById<EditText>(R.id.etRemarks).text.toString())
    }

    @Test
    fun emptyOptionalFieldsLeaveTheirLinesOut() {
        val activity = launchForm()
        activity.fill(R.id.etCustomerName to "Alice", R.id.etAddress to "1 Hill Road")
        // With only the two required fields filled, no other field line appears and no remarks
        // line follows the separator.
        activity.tapPrint()
        assertEquals(
            listOf("Customer: Alice", "Address: 1 Hill Road", separator) + activity.shopLines(),
            activity.printedTexts()
        )
    }

    @Test
    fun onlyTheFirstEmptyRequiredFieldIsMarkedAndNothingOpens() {
        val activity = launchForm()
        val name = activity.findViewById<EditText>(R.id.etCustomerName)
        val address = activity.findViewById<EditText>(R.id.etAddress)
        // Validation stops at the first empty required field, so the name gets the error, the
        // address gets none and no screen opens.
        assertNull(activity.tapPrint())
        assertEquals("Required.", name.error)
        assertNull(address.error)

        activity.fill(R.id.etCustomerName to "Alice")
        assertNull(activity.tapPrint())
        assertEquals("Required.", address.error)
    }
}
