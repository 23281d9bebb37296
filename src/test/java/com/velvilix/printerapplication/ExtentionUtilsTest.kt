/*
 * Checks three helpers under Robolectric: observeNullable passes on only non-null LiveData values,
 * dp truncates the pixel product at the configured density, and appDateFormat gives day, short
 * month name and four-digit year.
 */
package com.velvilix.printerapplication

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class ExtentionUtilsTest {
    @Test
    fun observeNullableDropsNullValues() {
        // The lifecycle is already resumed, so the observer is active and receives each value as
        // soon as it is set.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val data = MutableLiveData<String>()
        val seen = mutableListOf<String>()
        data.observeNullable(owner) { seen += it }
        listOf("first", null, "second").forEach { data.value = it }
        assertEquals(listOf("first", "second"), seen)
    }

    /**
     * At 420dpi the density is 2.625, so 3 dp is 7.875 px, which truncates to 7.
     */
    @Test
    @Config(qualifiers = "420dpi")
    fun dpIsTruncatedAtTheSystemDensity() = assertEquals(7, 3.dp) // 7.875

    @Test
    fun appDateFormatIsDayMonthYear() =
        assertEquals("07-Mar-2020", GregorianCalendar(2020, Calendar.MARCH, 7).time.appDateFormat())
}
