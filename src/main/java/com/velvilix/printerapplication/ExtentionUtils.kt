/*
 * Extensions for observing LiveData while dropping null values, converting dp to pixels using the
 * system density, and formatting dates as English day-month-year text.
 */
package com.velvilix.printerapplication

import android.content.res.Resources
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun <T> LiveData<T>.observeNullable(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, Observer {
        it?.let(observer)
    })
}

val Int.dp
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Date.appDateFormat(): String {
    return SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(this)
}
