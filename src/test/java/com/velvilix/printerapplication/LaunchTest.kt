/*
 * Launches MainActivity against a MockWebServer that answers its config call, and checks how the
 * answer decides whether the activity closes and what the stored WORKING preference holds. launch
 * enqueues one response, points config.base.url at the server, builds the activity, waits for
 * exactly one request and checks that it asked for /config. Each test then reads the outcome.
 */
package com.velvilix.printerapplication

import androidx.preference.PreferenceManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = MockWebServer()
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @After
    fun stopServer() = server.shutdown()

    private fun launch(response: MockResponse): MainActivity {
        server.enqueue(response)
        // The property has to be set before the activity is built, because ApiClient reads it
        // again each time its client is requested.
        System.setProperty("config.base.url", server.url("/").toString())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { server.requestCount == 1 }
        assertEquals("/config", server.takeRequest().path)
        return activity
    }

    @Test
    fun workingFalseClosesTheActivity() {
        val activity = launch(MockResponse().setBody("""{"working": false}"""))
        waitUntil { activity.isFinishing }
        assertFalse(preferences.getBoolean("WORKING", true))
    }

    @Test
    fun workingTrueKeepsItOpenAndStoresTheFlag() {
        val activity = launch(MockResponse().setBody("""{"working": true}"""))
        waitUntil { preferences.contains("WORKING") }
        assertTrue(preferences.getBoolean("WORKING", false))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aFailedCallKeepsItOpenAndLeavesTheStoredFlag() {
        preferences.edit().putBoolean("WORKING", false).commit()
        val activity = launch(MockResponse().setResponseCode(500))
        // A failure gives nothing to wait for, so the main looper is run for about half a second
        // to let any late reaction happen before the checks that nothing changed.
        repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertFalse(activity.isFinishing)
        assertFalse(preferences.getBoolean("WORKING", true))
    }
}
