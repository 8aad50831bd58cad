/*
 * Launches MainActivity under Robolectric, prints the composed semantics tree and saves a PNG of
 * the window. Native graphics mode lets view.draw render real pixels into the bitmap.
 */
package com.dalritor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: `mvn -B test -Dtest=AppLaunch` opens MainActivity, prints the screen and writes target/screens/start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {
    /**
     * The stub servers start in the constructor, so they are already running when the rule
     * launches the activity.
     */
    init {
        com.dalritor.stubs.StubServers.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println(rule.onRoot().printToString())
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size. Drawing happens on the UI thread, where
        // view drawing must run.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File(System.getProperty("user.dir"), "target/screens/start.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }
}
