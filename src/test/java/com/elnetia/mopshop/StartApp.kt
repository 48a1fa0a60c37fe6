package com.elnetia.mopshop

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.VendorServer

/**
 * The start command (`mvn -B test -Dtest=StartApp`): does the host's part and no more. It starts the
 * stand-ins (the vendor-server replacement, to which the app is pointed by `mopshop.baseUrl`, and the
 * printer), launches MainActivity under Robolectric, lets it settle and writes what the screen shows, the splash and
 * then the first screen, to target/screens/ (splash.txt/.png, start.txt/.png). Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val standIns = object : ExternalResource() {
        lateinit var server: VendorServer
        lateinit var printer: LocalPrinter
        override fun before() {
            server = VendorServer.start()
            System.setProperty("mopshop.baseUrl", server.baseUrl)
            printer = LocalPrinter()
            println("Vendor replacement at ${server.baseUrl}, printer at ${printer.target.ippUri}")
        }
        override fun after() {
            printer.close()
            server.stop()
        }
    }
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(app)

    @Test
    fun start() {
        app.waitForIdle()
        write("splash")
        // The splash runs about 2.75 s on the compose clock.
        app.mainClock.advanceTimeBy(3_000)
        app.waitForIdle()
        write("start")
    }

    private fun write(name: String) {
        val dir = File("target/screens").apply { mkdirs() }
        val texts = app.screenTexts()
        File(dir, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        val view = app.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(picture)) }
        File(dir, "$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name\n" + texts.joinToString("\n"))
    }
}
