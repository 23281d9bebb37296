package com.velvilix.printerapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start on this machine (README): Robolectric plays the phone and launches MainActivity,
 * whose config call goes to `config.base.url` (default http://localhost:8080/, the stand-in in
 * stubs/). Not a test: kept out of `mvn test`, run by name with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // setup() takes the activity through create to visible, which starts the config call.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val end = System.currentTimeMillis() + 5_000
        // The answer comes back asynchronously, so keep idling the main looper until the flag is
        // stored or five seconds pass.
        while (!preferences.contains("WORKING") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // A last idle, so work queued after the flag was stored has run before the state is read.
        ShadowLooper.idleMainLooper()
        println(
            if (preferences.contains("WORKING")) "Config answered: working ${preferences.getBoolean("WORKING", true)}"
            else "No config answer"
        )
        println(if (activity.isFinishing) "MainActivity was closed" else "MainActivity stayed open")
        val screen = activity.window.decorView
        // The decor view has a size only because setup() made it visible; createBitmap throws on a
        // zero size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is saved in target/screen.png")
    }
}
